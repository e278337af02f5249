/*
 * Runs the room journeys end to end: hosting, joining, sharing, lobby leave and disband, playing
 * to the end, results, reconnect, and the wallet and capacity rules they depend on. The signed-in
 * user acts through the UI after start(). Other players and hosts write through the repositories
 * by way of the other, hostsRoom and joins helpers, and the open screens must pick up those writes
 * live. Timed steps move the Compose main clock, but the lobby countdown is ended by rewriting its
 * end time in the database. Results are checked against stored room, player and wallet records;
 * wallets are compared as whole values whose last field is the sum of purchased, winning and bonus
 * coins.
 */
package com.fenvimex.khelomitra

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The room jobs J6–J11, each run from the app's start through MainActivity as a user would; other
 * players and hosts act through the repositories, as their own apps would.
 */
@RunWith(RobolectricTestRunner::class)
// Not wider than 320dp: a text field in a dialog never gets idle on wider Robolectric screens
// (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class RoomFlowTest : AppTestBase() {

    /**
     * The fee minimum follows the chosen capacity, 20 coins up to 10 players and 30 above. A
     * below-minimum fee does nothing, and creating also needs at least 5 purchased coins, so 4
     * coins are refused.
     */
    @Test fun j6_hostAPaidRoom() {
        val host = signIn("9876543210", "Asha Rao", purchased = 4)
        start()
        click("Create")
        type("roomTitle", "Friday Cricket")
        type("entryFee", "25")
        see("Minimum entry fee: 20 coins")
        click("20"); click("2 Sets"); click("20s"); click("Private Room")
        type("roomPassword", "tiger")
        see("Minimum entry fee: 30 coins")
        click("CREATE ROOM") // below the minimum for 20 players: nothing happens
        // No toast at all confirms the below-minimum press was ignored rather than refused with a
        // message.
        assertEquals(0, ShadowToast.shownToastCount())
        compose.onNodeWithTag("entryFee").performTextReplacement("30")
        click("CREATE ROOM") // four purchased coins are too few
        see("Create Quiz Room")
        assertEquals("Creating a room requires at least 5 Purchased Coins. Please top up your wallet.", ShadowToast.getTextOfLatestToast())
        assertTrue(hostedBy(host).isEmpty())

        // The purchase goes through the repository while the create screen is open, so "Purchased:
        // 14" shows the screen follows the wallet live.
        runBlocking { users.purchaseCoins(host, 10, "pack") }
        see("Purchased: 14")
        click("CREATE ROOM")
        see("Room Details")
        val room = hostedBy(host).single()
        // The "2 Sets" chip gives 10 questions, and the "20s" chip gives 20 seconds per question.
        assertEquals(listOf("Friday Cricket", "PAID", 30L, 20, 10, 20, true, "tiger", host, "Asha Rao", "WAITING"),
            with(room) { listOf(title, roomType, entryFee, maxPlayers, totalQuestions, timePerQuestion, isPrivate, password, hostUid, hostName, status) })
        for (text in listOf("🔒 Friday Cricket", room.roomId, "30 coins", "0 / 20", "10", "20 s", "2 × 300 coins", "tiger", "ENTER LOBBY")) see(text)
        // 14 purchased less the 5-coin creation fee leaves 9, plus the 10 bonus, for a total of
        // 19.
        assertEquals(UserWallet(9, 0, 10, 0, 19), wallet(host))
        assertEquals(1, ledger(host).count { it.reason == "ROOM_HOST_FEE" && it.amount == 5L })
    }

    @Test fun j7_roomDetailsShareAndJoin() {
        val me = signIn("9876543210", "Asha Rao", purchased = 20, winning = true)
        start()
        see("General Knowledge Arena") // the practice rooms are seeded
        val roomId = hostsRoom("Cricket Cup", fee = 30, maxPlayers = 10, password = "tiger")
        click("JOIN WITH CODE")
        type("roomCode", roomId.removePrefix("ROOM_"))
        type("roomPassword", "tiger")
        click("JOIN ROOM")
        see("🔒 Cricket Cup"); see("30 coins"); see("JOIN ROOM")

        click("SHARE")
        // Pressing SHARE is expected to start a chooser that wraps an ACTION_SEND intent, and the
        // shadow application records it as the next started activity.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The full share text is the assertion message, so a failure shows what was actually sent.
        assertTrue(text, "Room Code: $roomId" in text && "Room Password: tiger" in text)

        click("JOIN ROOM")
        see("Waiting Lobby"); see("Players joined: 1 / 10"); see("Asha Rao")
        assertEquals(listOf(me), joined(roomId).map { it.uid })
        // Fee 30: 15 (half) from purchased coins, the other 15 from winning coins.
        assertEquals(UserWallet(5, 285, 10, 0, 300), wallet(me))
        assertEquals(listOf(30L to roomId), ledger(me).filter { it.reason == "ROOM_ENTRY" }.map { it.amount to it.referenceId })

        click("LEAVE")
        // After leaving, the free practice room joins without changing the wallet, and its
        // capacity of 50 appears in the lobby count.
        play("General Knowledge Arena")
        see("FREE")
        click("JOIN ROOM")
        see("Waiting Lobby"); see("Players joined: 1 / 50")
        assertEquals(listOf(me), joined("ROOM_PRACTICE_GK").map { it.uid })
        assertEquals(UserWallet(32, 285, 10, 0, 327), wallet(me)) // only the 90 % refund of 27 changed it
    }

    @Test fun j8_lobbyPlayersLeaveAndDisband() {
        val me = signIn("9876543210", "Asha Rao", purchased = 40)
        val host = other("9000000001", purchased = 5)
        val quinn = other("9000000002", purchased = 20)
        val ravi = other("9000000003", purchased = 20)
        // The host starts with 5 purchased coins, and the helper spends them on the creation fee,
        // which comes back to the host when the room is disbanded.
        val roomId = hostsRoom("Lobby Test", fee = 20, maxPlayers = 2, hostUid = host)
        start()
        play("Lobby Test")
        click("JOIN ROOM")
        see("Players joined: 1 / 2")
        // This second join fills the 2-seat room, which switches it to COUNTDOWN, and the open
        // lobby must show it.
        joins(roomId, quinn, "Quinn", 20)
        see("Quinn"); see("Players joined: 2 / 2"); see("Quiz starts in")
        assertEquals("COUNTDOWN", room(roomId).status)

        click("LEAVE")
        see("Live Rooms")
        assertEquals(listOf(quinn), joined(roomId).map { it.uid })
        assertEquals("WAITING", room(roomId).status)
        // Leaving during the countdown refunds 18 of the 20 paid, puts the room back to WAITING
        // and leaves only the other player inside.
        assertEquals(UserWallet(38, 0, 10, 0, 48), wallet(me)) // 20 paid, 18 back
        assertEquals(1, ledger(me).count { it.reason == "ROOM_LEAVE_REFUND" && it.amount == 18L })

        // The host enters the lobby and disbands the room: every fee and the creation fee come back.
        scenario!!.close()
        signOut()
        signIn("9000000001", "Hari Host")
        joins(roomId, ravi, "Ravi", 20)
        start()
        play("Lobby Test")
        click("ENTER LOBBY")
        see("Quinn"); see("Ravi"); see("START QUIZ")
        // Disbanding refunds every remaining player's full 20 and the host's 5, while the user who
        // left earlier keeps 38.
        click("DISBAND ROOM")
        see("Live Rooms")
        assertEquals("DISBANDED", room(roomId).status)
        assertTrue(joined(roomId).isEmpty())
        assertEquals(20L, wallet(quinn).purchasedCoins)
        assertEquals(20L, wallet(ravi).purchasedCoins)
        assertEquals(5L, wallet(host).purchasedCoins)
        assertEquals(38L, wallet(me).purchasedCoins)
    }

    @Test fun j9_playAQuizToTheEnd() {
        val (me, host, quinn, roomId) = joinFullRoomAndPlay()
        see("Live Stats")
        val done = room(roomId)
        assertEquals(listOf("COMPLETED", "Asha Rao", me, true, true), with(done) { listOf(status, winnerName, winnerUid, winnersRewarded, hostRewarded) })
        val mine = joined(roomId).single { it.uid == me }
        assertEquals(20, mine.score)
        // Two questions of 10 seconds each cap the total response time at 20,000 ms.
        assertTrue(mine.responseTimeMs in 200L..20_000L)
        assertEquals(UserWallet(20, 300, 10, 0, 330), wallet(me)) // 40 - 20 fee, + 300 winning
        assertEquals(1, ledger(me).count { it.reason == "QUIZ_WIN" && it.amount == 300L })
        assertEquals(UserWallet(10, 0, 10, 0, 20), wallet(host)) // 5 bought, 5 paid to create, 10 host reward
        assertEquals(UserWallet(0, 0, 10, 0, 10), wallet(quinn)) // one winner for 2 players
    }

    @Test fun j10_resultsLeaderboardCelebrationCoins() {
        joinFullRoomAndPlay()
        see("Live Stats"); see("#1"); see("Asha Rao"); see("20")
        click("VIEW LEADERBOARD")
        see("Leaderboard"); see("Asha Rao (You)"); see("20 Pts"); see("Quinn"); see("0 Pts")
        click("All Time")
        see("Asha Rao (You)"); see("300 🪙 Won")
        click("VIEW WINNER CELEBRATION 🏆")
        // "Your score: 20" shows the celebration receives the player's points as its rank
        // argument.
        see("Winner"); see("Asha Rao"); see("+300 Winning Coins"); see("Your score: 20")
        click("CONTINUE")
        see("Congratulations!"); see("300")
        click("Continue Game")
        // Home then shows the wallet total of 330.
        see("Live Rooms"); see("330")
    }

    @Test fun j11_reconnectToALiveRoom() {
        val me = signIn("9876543210", "Asha Rao", purchased = 60)
        // Three live paid rooms the user is still in; the dialog offers them in the store's order.
        val (dismissed, exited, rejoined) = List(3) { hostsRoom("Room $it", fee = 20, maxPlayers = 10) }.sorted()
        for (id in listOf(dismissed, exited, rejoined)) joins(id, me, "Asha Rao", 20)
        // Only the third room is made ACTIVE, so rejoining it opens the question screen, while the
        // others stay waiting.
        runBlocking { rooms.updateRoomStatus(rejoined, "ACTIVE") }
        val titles = listOf(dismissed, exited, rejoined).associateWith { room(it).title }
        start()
        see("Resume Match?"); see("'${titles[dismissed]}'"); see("18 coins refunded")
        // Back dismisses the dialog for the first room without exiting it, so the user stays in
        // that room.
        Espresso.pressBack()
        // Going to Wallet and back to Home raises the offer again, now for the next room only.
        click("Wallet"); click("Home")
        see("'${titles[exited]}'") // the dismissed room is not offered again
        assertTrue(none("'${titles[dismissed]}'"))
        // Exiting refunds 18 of the 20 fee and removes the user from that room.
        click("EXIT ROOM")
        see("'${titles[rejoined]}'")
        assertEquals(UserWallet(18, 0, 10, 0, 28), wallet(me)) // 60 - 3 × 20, + 18 back
        assertTrue(joined(exited).isEmpty())
        click("REJOIN")
        see("Question 1/5")
        assertEquals(listOf(me), joined(dismissed).map { it.uid })
        assertEquals(listOf(me), joined(rejoined).map { it.uid })
    }

    // ── rules the jobs rest on ──

    @Test fun paidRoomIsRefusedWithTheWalletRuleMessage_andNothingIsTaken() {
        val me = signIn("9876543210", "Asha Rao", purchased = 9, winning = true)
        val roomId = hostsRoom("Big Stakes", fee = 20, maxPlayers = 10)
        start()
        play("Big Stakes")
        // A 20-coin fee needs at least half, 10, in purchased coins, so 9 purchased plus 300
        // winning is still refused, and the wallet and room stay as they were.
        assertEquals("Paid rooms require min 50% (10) Purchased Coins.", ShadowToast.getTextOfLatestToast())
        see("Live Rooms")
        assertEquals(UserWallet(9, 300, 10, 0, 319), wallet(me))
        assertTrue(joined(roomId).isEmpty())
    }

    @Test fun practiceRoundIsFree_countsADailyPlay_andTheRoomWaitsAgain() {
        val me = signIn("9876543210", "Asha Rao")
        // The seeded rooms are written directly because start() has not run yet, and the bots must
        // join a room that exists.
        runBlocking { rooms.defaultRooms.forEach { db("rooms/${it.roomId}").setValue(it).await() } }
        // 49 bots leave one seat of the 50, so the user's join fills the room and starts the
        // countdown.
        repeat(49) { joins("ROOM_PRACTICE_GK", "user_bot$it", "Bot $it") }
        start()
        see("Free plays left today: 2")
        play("General Knowledge Arena")
        click("JOIN ROOM")
        see("Quiz starts in")
        countdownRunsOut("ROOM_PRACTICE_GK")
        see("Get Ready!")
        compose.mainClock.advanceTimeBy(5_000)
        // With no answer given, each 15 s question times out into "Answer submitted" before NEXT
        // moves on.
        repeat(5) { i ->
            see("Question ${i + 1}/5")
            compose.mainClock.advanceTimeBy(15_000)
            see("Answer submitted")
            click("NEXT")
        }
        see("Live Stats")
        val reset = room("ROOM_PRACTICE_GK")
        // A finished practice room is reset to WAITING with no players, so it can be played again.
        assertEquals(listOf("WAITING", 0), listOf(reset.status, reset.joinedPlayersCount))
        assertTrue(joined("ROOM_PRACTICE_GK").isEmpty())
        // The wallet still equals UserWallet()'s default value: the free round neither charges nor
        // pays.
        assertEquals(UserWallet(), wallet(me))
        assertEquals(1, runBlocking { users.getCurrentUser() }!!.dailyPractice.playsUsed)
        click("VIEW LEADERBOARD"); click("VIEW WINNER CELEBRATION 🏆")
        see("Practice round complete")
        click("CONTINUE")
        see("Free plays left today: 1")
    }

    /**
     * The hosted room, the free practice room and the completed room must not raise the offer. A
     * paid room joined after start must raise it at once, and REJOIN must open that room's lobby
     * because it is still waiting.
     */
    @Test fun reconnectIsNotOfferedForHostedFreeOrFinishedRooms_andAWaitingRoomRejoinsTheLobby() {
        val me = signIn("9876543210", "Asha Rao", purchased = 40)
        val hosted = hostsRoom("Mine", fee = 20, maxPlayers = 10, hostUid = me)
        val finished = hostsRoom("Finished", fee = 20, maxPlayers = 10)
        val waiting = hostsRoom("Still Waiting", fee = 20, maxPlayers = 10)
        runBlocking { rooms.defaultRooms.forEach { db("rooms/${it.roomId}").setValue(it).await() } }
        for (id in listOf(hosted, finished, "ROOM_PRACTICE_GK")) joins(id, me, "Asha Rao")
        runBlocking { rooms.updateRoomStatus(finished, "COMPLETED") }
        start()
        see("Live Rooms")
        assertTrue(none("Resume Match?"))
        // The join happens while home is already shown, so the offer must come from the live data,
        // not from a check at start.
        joins(waiting, me, "Asha Rao", 20)
        see("'Still Waiting'")
        click("REJOIN")
        see("Waiting Lobby"); see("Room Code: $waiting")
    }

    @Test fun globalLeaderboard_ranksUsersByWinningCoins_skipsNameless_andKeepsTheSignedInUser() = runBlocking {
        val me = signIn("9876543210", "Asha Rao")
        val rich = other("9000000001", name = "Rich", wins = 2)
        val mid = other("9000000002", name = "Mid", wins = 1)
        other("9000000003", wins = 3) // no name: not listed
        // Two wins give 600 and one gives 300, with the nameless user left out. Even with a limit
        // of 1, the signed-in user is added after the top entry.
        assertEquals(listOf(rich to 600, mid to 300, me to 0), users.getGlobalLeaderboard(20).map { it.uid to it.score })
        assertEquals(listOf(rich, me), users.getGlobalLeaderboard(1).map { it.uid })
    }

    @Test fun quizRoomRules_minimumFeeAndWinnersByCapacity() {
        // Up to 10 players the minimum fee is 20, from 11 it is 30. Winners are 1 up to 10
        // players, 2 for 11–20 and 3 from 21, with 0 players still giving 1.
        assertEquals(listOf(20L, 20L, 30L, 30L), listOf(1, 10, 11, 50).map { QuizRoom.getMinEntryFeeForCapacity(it) })
        assertEquals(listOf(1, 1, 2, 2, 3), listOf(0, 10, 11, 20, 21).map { QuizRoom.getWinnerCountForCapacity(it) })
    }

    // ── helpers ──

    /** Joins a two-player paid room from home (filling it), waits out the countdown and answers both questions right. */
    private fun joinFullRoomAndPlay(): List<String> {
        val me = signIn("9876543210", "Asha Rao", purchased = 40)
        val host = other("9000000001", purchased = 5)
        val quinn = other("9000000002", purchased = 20, name = "Quinn")
        // With two seats and the other player already in, the user's join fills the room. The game
        // is set to 2 questions of 10 seconds each.
        val roomId = hostsRoom("Cricket Cup", fee = 20, maxPlayers = 2, hostUid = host, questions = 2, seconds = 10)
        joins(roomId, quinn, "Quinn", 20)
        start()
        play("Cricket Cup")
        click("JOIN ROOM")
        see("Quiz starts in")
        assertEquals("COUNTDOWN", room(roomId).status)
        countdownRunsOut(roomId)
        see("Get Ready!")
        assertEquals("ACTIVE", room(roomId).status)
        compose.mainClock.advanceTimeBy(5_000)
        see("Question 1/2"); see("Who scored the first double century in Men's ODI cricket?"); see("10")
        click("B  Sachin Tendulkar")
        // Moving the clock by the full 10 s runs out the question timer, which reveals the result.
        compose.mainClock.advanceTimeBy(10_000)
        see("Answer submitted"); see("Correct!")
        // One correct answer scores 10, so two give the 20 checked by the callers.
        assertEquals(10, joined(roomId).single { it.uid == me }.score)
        click("NEXT")
        see("Question 2/2"); see("Which country won the inaugural ICC T20 World Cup in 2007?")
        click("B  India")
        compose.mainClock.advanceTimeBy(10_000)
        see("Correct!")
        click("NEXT")
        // The four ids come back as a list, so callers can destructure them in order.
        return listOf(me, host, quinn, roomId)
    }

    /** A signed-in user with a complete profile; purchased coins bought, winning coins from a won quiz (300). */
    private fun signIn(phone: String, name: String, purchased: Long = 0, winning: Boolean = false): String = runBlocking {
        val uid = users.registerOrGetUser(phone).uid
        users.updateProfile(uid, name, name.lowercase().replace(" ", "_"), "Female", "2000-01-31")
        if (purchased > 0) users.purchaseCoins(uid, purchased, "pack")
        // With no amount given, a credited win adds the 300 winning coins the callers' wallets
        // assume.
        if (winning) users.creditQuizWin(uid, "ROOM_WON")
        uid
    }

    /** Another user, registered on their own device (the session here is kept). */
    private fun other(phone: String, purchased: Long = 0, name: String = "", wins: Int = 0): String = runBlocking {
        val uid = users.registerOrGetUser(phone).uid
        if (purchased > 0) users.purchaseCoins(uid, purchased, "pack")
        // The name is written straight into the user document, skipping profile setup; users given
        // no name keep an empty one.
        if (name.isNotEmpty()) FirebaseFirestore.getInstance().collection("users").document(uid).update("fullName", name).await()
        repeat(wins) { users.creditQuizWin(uid, "ROOM_WON_$it") }
        uid
    }

    /** A paid room created by its host's app (the host pays the creation fee when it has the coins). */
    private fun hostsRoom(title: String, fee: Long, maxPlayers: Int, hostUid: String = "user_9000000099", password: String = "",
                          questions: Int = 5, seconds: Int = 15): String = runBlocking {
        Thread.sleep(2) // room ids come from the clock
        // Every room gets the same host name whatever hostUid is passed, and the room is private
        // exactly when a password is given.
        val id = rooms.createPaidRoom(hostUid, "Hari Host", fee, maxPlayers, questions, seconds, title, password.isNotEmpty(), password)
        // The debit result is not checked, so a host without the coins still gets its room.
        users.debitRoomCreationFee(hostUid, id)
        id
    }

    /** Another player's app joining: the fee is debited, then the player is written as the repository writes one. */
    private fun joins(roomId: String, uid: String, name: String, fee: Long = 0) = runBlocking {
        // A fee of 0 skips the debit, which is how free practice joins are made.
        if (fee > 0) assertTrue(users.debitForPaidRoom(uid, roomId, fee))
        assertTrue(rooms.joinRoomLobby(roomId, PlayerInRoom(uid = uid, name = name)))
    }

    /** The lobby's 30 s countdown is timed by the wall clock: move its end to now, as if it had run out. */
    private fun countdownRunsOut(roomId: String) = runBlocking { db("rooms/$roomId/countdownEndTime").setValue(System.currentTimeMillis()).await() }

    private fun db(path: String) = FirebaseDatabase.getInstance().getReference(path)

    private fun room(id: String): QuizRoom = runBlocking { rooms.getRoomById(id)!! }

    private fun hostedBy(uid: String): List<QuizRoom> = runBlocking { rooms.observeAllRooms().first().filter { it.hostUid == uid } }

    private fun joined(roomId: String): List<PlayerInRoom> = runBlocking { rooms.observeJoinedPlayers(roomId).first() }

    /**
     * The wallet is read straight from the stored user document, not through the repository.
     */
    private fun wallet(uid: String): UserWallet = runBlocking {
        FirebaseFirestore.getInstance().collection("users").document(uid).get().await().toObject(UserProfile::class.java)!!.wallet
    }
}
