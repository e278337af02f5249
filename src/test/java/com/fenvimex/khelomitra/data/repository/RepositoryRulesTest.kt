/*
 * Checks the wallet, claim, room, question and settings rules of UserRepository and
 * QuizRoomRepository against in-memory Realtime Database and Firestore singletons. Results are
 * read back from the stored user profile, the transaction feed and raw database nodes. Test users
 * come from the user helper through real repository calls, so their balances come from the code
 * under test: 10 welcome bonus coins, any purchased coins, and 300 winning coins per quiz win.
 * UserWallet is compared by position: purchased, winning, bonus, a fourth amount held by pending
 * claims, and total.
 */
package com.fenvimex.khelomitra.data.repository

import androidx.test.core.app.ApplicationProvider
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.RoomWinner
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer's rules, run through both repositories on the in-memory Firebase stand-in. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private lateinit var users: UserRepository
    private lateinit var rooms: QuizRoomRepository

    /**
     * Both databases are process-wide singletons, so they are reset before the repositories are
     * built; otherwise users, rooms and listeners from an earlier test would leak in.
     */
    @Before
    fun setUp() {
        FirebaseDatabase.reset()
        FirebaseFirestore.reset()
        users = UserRepository(ApplicationProvider.getApplicationContext())
        rooms = QuizRoomRepository()
    }

    @Test
    fun registerOrGetUser_givesNewUserTheWelcomeBonusOnce_andReturnsKnownUser() = runBlocking {
        // Neither the country code nor the spaces appear in the uid, so the bare ten-digit number
        // later finds the same user.
        val created = users.registerOrGetUser("+91 98765 43210")
        assertEquals("user_9876543210", created.uid)
        assertEquals(UserWallet(bonusCoins = 10, totalBalance = 10), wallet(created.uid))
        val bonus = ledger(created.uid).single()
        assertEquals(listOf("CREDIT", "BONUS", 10L, "WELCOME_BONUS"), listOf(bonus.type, bonus.walletType, bonus.amount, bonus.reason))

        users.purchaseCoins(created.uid, 50, "49")
        // Registering the known number again returns the stored user with its purchase applied (50
        // purchased, 50 + 10 bonus = 60 total) and logs no second welcome bonus.
        val known = users.registerOrGetUser("9876543210")
        assertEquals(created.uid, known.uid)
        assertEquals(50L, known.wallet.purchasedCoins)
        assertEquals(60L, known.wallet.totalBalance)
        assertEquals(1, ledger(created.uid).count { it.reason == "WELCOME_BONUS" })
    }

    @Test
    fun debitForPaidRoom_takesHalfFromPurchasedThenWinning_refusesShortWallets_chargesOncePerRoom() = runBlocking {
        // Fee 25: 13 (half, rounded up) from purchased, the other 12 from winning coins.
        val rich = user("9000000001", purchased = 100, winning = true)
        assertTrue(users.debitForPaidRoom(rich, "ROOM_A", 25))
        // The wallet starts at 100 purchased, 300 winning and 10 bonus (410 total). After the fee:
        // 100 - 13 = 87 purchased, 300 - 12 = 288 winning, bonus untouched, total 410 - 25 = 385.
        assertEquals(UserWallet(87, 288, 10, 0, 385), wallet(rich))
        val entry = ledger(rich).single { it.reason == "ROOM_ENTRY" }
        assertEquals(listOf("DEBIT", 25L, "ROOM_A"), listOf(entry.type, entry.amount, entry.referenceId))
        // A second entry into the same room still returns true but charges nothing and logs no
        // second ROOM_ENTRY, so the charge is counted once per room.
        assertTrue(users.debitForPaidRoom(rich, "ROOM_A", 25))
        assertEquals(87L, wallet(rich).purchasedCoins)
        assertEquals(1, ledger(rich).count { it.reason == "ROOM_ENTRY" })

        // No winning coins: purchased coins pay the whole fee.
        val buyer = user("9000000002", purchased = 40)
        assertTrue(users.debitForPaidRoom(buyer, "ROOM_A", 30))
        assertEquals(10L, wallet(buyer).purchasedCoins)

        // Too few purchased coins (winning coins plenty), or too few eligible coins (bonus not counted).
        val winner = user("9000000003", purchased = 10, winning = true)
        val short = user("9000000004", purchased = 20)
        // A fee of 30 needs 15 purchased coins (half, rounded up), so 10 purchased coins fail
        // despite 300 winning. For the other user, 20 purchased coins plus 10 bonus count as only
        // 20 eligible coins, under 30. Both wallets stay at 320 and 30.
        assertFalse(users.debitForPaidRoom(winner, "ROOM_A", 30))
        assertFalse(users.debitForPaidRoom(short, "ROOM_A", 30))
        assertEquals(UserWallet(10, 300, 10, 0, 320), wallet(winner))
        assertEquals(UserWallet(20, 0, 10, 0, 30), wallet(short))
        assertTrue(ledger(winner).none { it.reason == "ROOM_ENTRY" } && ledger(short).none { it.reason == "ROOM_ENTRY" })
    }

    @Test
    fun canJoinPaidRoom_refusesWithItsMessages() {
        // 10 purchased plus 5 winning is 15 eligible coins, under the fee of 20; the 100 bonus
        // coins are ignored.
        assertEquals(
            false to "Insufficient balance! Entry requires 20 eligible coins. Note: Bonus Coins cannot be used for Paid Rooms.",
            users.canJoinPaidRoom(UserWallet(purchasedCoins = 10, winningCoins = 5, bonusCoins = 100), 20)
        )
        // 109 eligible coins would be enough, but half of 20 is 10 purchased coins and only 9 are
        // held, so the purchased-share rule fails on its own.
        assertEquals(
            false to "Paid rooms require min 50% (10) Purchased Coins.",
            users.canJoinPaidRoom(UserWallet(purchasedCoins = 9, winningCoins = 100), 20)
        )
        // Both limits are inclusive: exactly 10 purchased and exactly 20 eligible coins pass.
        assertEquals(true to "Eligible to join", users.canJoinPaidRoom(UserWallet(purchasedCoins = 10, winningCoins = 10), 20))
    }

    @Test
    fun roomCreationFee_takesFivePurchasedOnce_refusesWhenShort_refundsOnce() = runBlocking {
        val host = user("9000000011", purchased = 12)
        // Both calls for the same room return success, but the 5-coin fee is taken only once: 12 -
        // 5 = 7 purchased, 7 + 10 bonus = 17 total.
        repeat(2) { assertEquals(true to "Creation fee debited", users.debitRoomCreationFee(host, "ROOM_H")) }
        assertEquals(UserWallet(7, 0, 10, 0, 17), wallet(host))
        // Refunding twice also credits only once, restoring 12 purchased and 22 total.
        repeat(2) { assertTrue(users.refundRoomCreationFee(host, "ROOM_H")) }
        assertEquals(UserWallet(12, 0, 10, 0, 22), wallet(host))
        assertEquals(listOf("COIN_PURCHASE", "ROOM_HOST_FEE", "ROOM_REFUND", "WELCOME_BONUS"), ledger(host).map { it.reason }.sorted())
        assertEquals("REFUND_HOST_ROOM_H", ledger(host).single { it.reason == "ROOM_REFUND" }.referenceId)

        val poor = user("9000000012", purchased = 4)
        // 4 purchased coins are under the 5-coin creation fee, so the call fails with this message
        // and the wallet stays at 4 + 10 = 14.
        assertEquals(
            false to "Creating a room requires at least 5 Purchased Coins. Please top up your wallet.",
            users.debitRoomCreationFee(poor, "ROOM_P")
        )
        assertEquals(UserWallet(4, 0, 10, 0, 14), wallet(poor))
    }

    @Test
    fun refundEntryFee_creditsPurchasedCoinsOncePerRoom_leaveAndRefundKeptApart() = runBlocking {
        val uid = user("9000000021")
        // Each refund is credited once per room even when called twice: 18 + 20 = 38 purchased, 48
        // with the bonus.
        repeat(2) { assertTrue(users.refundEntryFee(uid, "ROOM_L", 18, isVoluntaryLeave = true)) }
        repeat(2) { assertTrue(users.refundEntryFee(uid, "ROOM_R", 20)) }
        assertEquals(UserWallet(38, 0, 10, 0, 48), wallet(uid))
        val refunds = ledger(uid).filter { it.type == "CREDIT" && it.walletType == "PURCHASED" }.map { it.reason to it.referenceId }
        // A voluntary leave is logged as ROOM_LEAVE_REFUND with the REFUND_LEAVE_ prefix. Any
        // other refund is logged as ROOM_REFUND with REFUND_ENTRY_, so the two kinds get distinct
        // reference ids.
        assertEquals(setOf("ROOM_LEAVE_REFUND" to "REFUND_LEAVE_ROOM_L", "ROOM_REFUND" to "REFUND_ENTRY_ROOM_R"), refunds.toSet())
        assertEquals(2, refunds.size)
    }

    @Test
    fun submitClaimRequest_locksWinningCoins_refusesMoreThanWinning() = runBlocking {
        val uid = user("9000000031", winning = true)
        // 301 is one more than the 300 winning coins held, so the claim is refused, the message
        // reports the available amount, and no coins are held.
        assertEquals(false to "Insufficient Winning Coins! Available: 300", users.submitClaimRequest(uid, "9000000031", 301))
        assertEquals(UserWallet(0, 300, 10, 0, 310), wallet(uid))

        assertEquals(true to "Claim request submitted successfully!", users.submitClaimRequest(uid, "9000000031", 100))
        // Claiming 100 moves it out of winning (300 - 100 = 200) into the held amount. The total
        // becomes 0 + 200 + 10 = 210, so held coins are not counted in it.
        assertEquals(UserWallet(0, 200, 10, 100, 210), wallet(uid))
        val claim = users.observeUserClaimRequests(uid).first().single()
        assertEquals(listOf("PENDING", 100L, "9000000031"), listOf(claim.status, claim.requestedCoins, claim.mobileNumber))
        val lock = ledger(uid).single { it.type == "LOCK" }
        // The hold is logged as a pending LOCK on winning coins, with the claim id as its
        // reference id, tying the ledger entry to the claim.
        assertEquals(listOf("WINNING", 100L, "WITHDRAWAL_LOCK", claim.id, "PENDING"), listOf(lock.walletType, lock.amount, lock.reason, lock.referenceId, lock.status))
    }

    @Test
    fun approveAndRejectClaim_releaseOrRestoreTheLockedCoins() = runBlocking {
        val uid = user("9000000041", winning = true)
        users.submitClaimRequest(uid, "9000000041", 100)
        val approved = users.observeUserClaimRequests(uid).first().single().id
        // Keeps the two requests at least 5 ms apart, so anything taken from the current time
        // differs between them.
        Thread.sleep(5)
        users.submitClaimRequest(uid, "9000000041", 50)
        val rejected = users.observeUserClaimRequests(uid).first().single { it.id != approved }.id
        // With claims of 100 and 50 pending: 300 - 150 = 150 winning, 150 held, total 150 + 10 =
        // 160.
        assertEquals(UserWallet(0, 150, 10, 150, 160), wallet(uid))

        rooms.approveClaim(approved, users)
        // Approving the 100 claim only releases its hold (150 down to 50). Winning coins stay at
        // 150 because they already left when the claim was made.
        assertEquals(UserWallet(0, 150, 10, 50, 160), wallet(uid))
        rooms.rejectClaim(rejected, "wrong number", users)
        // Rejecting the 50 claim returns it to winning coins (150 + 50 = 200) and clears the hold,
        // so the total goes back to 210.
        assertEquals(UserWallet(0, 200, 10, 0, 210), wallet(uid))

        val byId = users.observeUserClaimRequests(uid).first().associateBy { it.id }
        assertEquals("APPROVED", byId.getValue(approved).status)
        assertEquals("REJECTED" to "wrong number", byId.getValue(rejected).let { it.status to it.adminRemarks })
        val ledger = ledger(uid)
        // Approval logs a DEBIT whose reference id is APPROVED_ plus the claim id; rejection logs
        // a restore with REJECTED_ plus the claim id.
        assertTrue(ledger.any { it.type == "DEBIT" && it.amount == 100L && it.referenceId == "APPROVED_$approved" })
        assertTrue(ledger.any { it.reason == "WITHDRAWAL_REJECT_RESTORE" && it.amount == 50L && it.referenceId == "REJECTED_$rejected" })
    }

    @Test
    fun claimFeeds_pendingAllAndUsersOwn_newestFirst() = runBlocking {
        val u1 = user("9000000051", winning = true)
        val u2 = user("9000000052", winning = true)
        users.submitClaimRequest(u1, "1", 10)
        Thread.sleep(5)
        users.submitClaimRequest(u2, "2", 20)
        Thread.sleep(5)
        users.submitClaimRequest(u1, "3", 30)
        // The second user's 20-coin claim is approved so the feeds differ by status. It stays in
        // the all-claims feed but drops out of the pending one.
        rooms.approveClaim(rooms.observeAllClaims().first().single { it.requestedCoins == 20L }.id, users)

        // The claims were made as 10, 20, 30 at rising times, so newest first reads 30, 20, 10
        // across both users.
        assertEquals(listOf(30L, 20L, 10L), rooms.observeAllClaims().first().map { it.requestedCoins })
        assertEquals(listOf(30L, 10L), rooms.observePendingClaims().first().map { it.requestedCoins })
        assertEquals(listOf(30L, 10L), users.observeUserClaimRequests(u1).first().map { it.requestedCoins })
        assertEquals(listOf("APPROVED"), users.observeUserClaimRequests(u2).first().map { it.status })
    }

    @Test
    fun getQuestionsForRoom_readsTheRoomBank_thenGeneral_thenTheLocalThemedBank() = runBlocking {
        // With an empty database the repository falls back to its built-in lists, picked by room
        // name or category, and returns at most the count asked for.
        assertEquals(rooms.defaultCricketQuestions.take(3), rooms.getQuestionsForRoom("PRACTICE", "Cricket Masterclass Arena", "Cricket", 3))
        assertEquals(rooms.defaultBollywoodQuestions, rooms.getQuestionsForRoom("PAID", "Bollywood Night", "Movies", 5))
        // A blank name and category fall back to the general-knowledge list.
        assertEquals(rooms.defaultGkQuestions.take(2), rooms.getQuestionsForRoom("PAID", "", "", 2))

        val general = Question("adm_1", "General?", listOf("a", "b"), 0)
        rooms.saveAdminQuestion(general)
        // One saved admin question fills the general bank, which then wins over the cricket list
        // even though it holds fewer than the 5 asked for.
        assertEquals(listOf(general), rooms.getQuestionsForRoom("PAID", "Cricket Arena", "Cricket", 5))

        val own = (1..3).map { Question("c$it", "Cricket $it?", listOf("x", "y"), 1, roomType = "PAID", roomName = "Cricket Arena") }
        own.forEach { FirebaseDatabase.getInstance().getReference("questions/PAID/Cricket Arena").child(it.id).setValue(it).await() }
        // A bank stored under questions/<TYPE>/<room name> wins over the general bank. The
        // lower-case type "paid" still finds the PAID node, and only 2 of its 3 questions come
        // back.
        assertEquals(own.take(2), rooms.getQuestionsForRoom("paid", "Cricket Arena", "Cricket", 2))
        // The same room name under PRACTICE has no bank of its own, so the general bank is used
        // again.
        assertEquals(listOf(general), rooms.getQuestionsForRoom("PRACTICE", "Cricket Arena", "Cricket", 5))
    }

    @Test
    fun calculateWinners_countByCapacity_tiesGoToTheFasterPlayer() {
        val players = listOf(player("slow30", 30, 5000), player("fast30", 30, 4000), player("p20", 20, 100), player("p40", 40, 9000), player("p10", 10, 50))
        // Scores are 40, 30, 30, 20 and 10. Capacities 10, 20 and 50 give one, two and three
        // winners, and the tie at 30 goes to the 4000 ms player over the 5000 ms one.
        assertEquals(listOf("p40"), rooms.calculateWinners(players, 10).map { it.uid })
        assertEquals(listOf("p40", "fast30"), rooms.calculateWinners(players, 20).map { it.uid })
        val three = rooms.calculateWinners(players, 50)
        assertEquals(listOf("p40", "fast30", "slow30"), three.map { it.uid })
        assertEquals(listOf(1, 2, 3), three.map { it.rank })
        // Ranks follow winning order, and every winner is given 300 coins whatever the rank; a
        // single player yields a single winner.
        assertTrue(three.all { it.rewardCoins == 300L })
        assertEquals(1, rooms.calculateWinners(players.take(1), 50).size)
    }

    @Test
    fun completeRoom_resetsPracticeRoom_andRewardsPaidRoomOnlyOnce() = runBlocking {
        val practice = rooms.defaultRooms.first { it.roomType == "PRACTICE" }
        // Default rooms are not in the empty database, so the practice room is written to
        // rooms/<id> by hand before it can be updated.
        FirebaseDatabase.getInstance().getReference("rooms").child(practice.roomId).setValue(practice).await()
        rooms.updateRoomStatus(practice.roomId, "ACTIVE")
        val player = user("9000000061")
        rooms.completeRoom(practice.roomId, listOf(RoomWinner(player, "Asha")), users)
        val reset = rooms.getRoomById(practice.roomId)!!
        // A completed practice room goes back to WAITING with no players, a start time in the
        // future, and the winner's name and uid kept; the winner gets no winning coins.
        assertEquals(listOf("WAITING", "Asha", player, 0), listOf(reset.status, reset.winnerName, reset.winnerUid, reset.joinedPlayersCount))
        assertTrue(reset.startTime > System.currentTimeMillis())
        assertEquals(0L, wallet(player).winningCoins)

        val host = user("9000000062", purchased = 5)
        val w1 = user("9000000063")
        val w2 = user("9000000064")
        val roomId = rooms.createPaidRoom(host, "Host", 30, maxPlayers = 20)
        // Completing twice pays each winner once, with the 300 winning coins of a quiz win. The
        // rank-1 name becomes winnerName, and both reward flags end true.
        repeat(2) { rooms.completeRoom(roomId, listOf(RoomWinner(w1, "One", 1), RoomWinner(w2, "Two", 2)), users) }
        val done = rooms.getRoomById(roomId)!!
        assertEquals(listOf("COMPLETED", "One", true, true), listOf(done.status, done.winnerName, done.hostRewarded, done.winnersRewarded))
        assertEquals(UserWallet(0, 300, 10, 0, 310), wallet(w1))
        assertEquals(UserWallet(0, 300, 10, 0, 310), wallet(w2))
        // The host ends with 15 purchased coins, up from 5, and only one ROOM_HOST_REWARD entry
        // for the two completions.
        assertEquals(UserWallet(15, 0, 10, 0, 25), wallet(host))
        assertEquals(1, ledger(host).count { it.reason == "ROOM_HOST_REWARD" })
        assertEquals(1, ledger(w1).count { it.reason == "QUIZ_WIN" })
    }

    @Test
    fun joinRoomLobby_startsCountdownWhenFull_leaveRoomLobbyGoesBackToWaiting() = runBlocking {
        val roomId = rooms.createPaidRoom("user_host", "Host", 20, maxPlayers = 2)
        // With room for 2, one joined player leaves the room WAITING with count 1 and no countdown
        // end time.
        assertTrue(rooms.joinRoomLobby(roomId, player("a", 0, 0)))
        rooms.getRoomById(roomId)!!.let { assertEquals(listOf("WAITING", 1, 0L), listOf(it.status, it.joinedPlayersCount, it.countdownEndTime)) }

        val before = System.currentTimeMillis()
        // The second join fills the room, which switches to COUNTDOWN with its end at least 30 s
        // after the join began.
        assertTrue(rooms.joinRoomLobby(roomId, player("b", 0, 0)))
        val full = rooms.getRoomById(roomId)!!
        assertEquals("COUNTDOWN" to 2, full.status to full.joinedPlayersCount)
        assertTrue(full.countdownEndTime >= before + 30_000L)

        // A leave from the full room drops it back to WAITING, clears the countdown end and
        // removes that player from the joined list.
        rooms.leaveRoomLobby(roomId, "b")
        rooms.getRoomById(roomId)!!.let { assertEquals(listOf("WAITING", 1, 0L), listOf(it.status, it.joinedPlayersCount, it.countdownEndTime)) }
        assertEquals(listOf("a"), rooms.observeJoinedPlayers(roomId).first().map { it.uid })
    }

    @Test
    fun getRoomById_findsTheRoomWithOrWithoutThePrefix() = runBlocking {
        val roomId = rooms.createPaidRoom("user_host", "Host", 20, customTitle = "Friday Quiz")
        val code = roomId.removePrefix("ROOM_")
        // The room is found from its full id, from the id without the ROOM_ prefix, with spaces
        // around it, or in lower case. The first argument to assertEquals is the failure message,
        // naming the input.
        for (entered in listOf(roomId, code, " $code ", roomId.lowercase())) {
            assertEquals(entered, "Friday Quiz", rooms.getRoomById(entered)?.title)
        }
        assertNull(rooms.getRoomById("NOPE"))
    }

    @Test
    fun checkAndIncrementPracticePlay_allowsTwoADay_thenRefuses() = runBlocking {
        val uid = user("9000000071")
        assertEquals(listOf(true, true, false), List(3) { users.checkAndIncrementPracticePlay(uid) })
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val stored = profile(uid).dailyPractice
        // Two practice plays a day are allowed. The counter is stamped with today's date in
        // yyyy-MM-dd and stays at 2, so the refused third call is not counted.
        assertEquals(today to 2, stored.date to stored.playsUsed)
    }

    @Test
    fun checkAndExpirePaidRooms_expiresOldEmptyPaidRoom_refundsCreationFeeOnce_keepsFreshOne() = runBlocking {
        val host = user("9000000081", purchased = 10)
        val fresh = rooms.createPaidRoom(host, "Host", 20)
        // Both rooms are charged the 5-coin creation fee, leaving 10 - 5 - 5 = 0 purchased coins.
        users.debitRoomCreationFee(host, fresh)
        users.debitRoomCreationFee(host, "ROOM_OLD")
        // The old room is written straight into the database with a creation time 25 hours back
        // and no joined players.
        val old = QuizRoom(roomId = "ROOM_OLD", title = "Old", roomType = "PAID", entryFee = 20, hostUid = host,
            createdAt = System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
        FirebaseDatabase.getInstance().getReference("rooms").child(old.roomId).setValue(old).await()

        // Running the check twice marks only the old room EXPIRED with a disband time and refunds
        // its 5-coin fee once. The fresh room and its fee are left alone, so the host ends with 5.
        repeat(2) { rooms.checkAndExpirePaidRooms(users) }
        val expired = rooms.getRoomById("ROOM_OLD")!!
        assertEquals("EXPIRED", expired.status)
        assertTrue(expired.disbandedAt > 0)
        assertEquals("WAITING", rooms.getRoomById(fresh)!!.status)
        assertEquals(5L, wallet(host).purchasedCoins)
        assertEquals(listOf("REFUND_HOST_ROOM_OLD"), ledger(host).filter { it.reason == "ROOM_REFUND" }.map { it.referenceId })
    }

    @Test
    fun freeRoomAndDailyRewardSettings_defaultsUntilSaved_thenSavedValues() = runBlocking {
        assertEquals(mapOf("freeRoomsPerDay" to 5, "scheduleIntervalMinutes" to 30, "dailyResetHour" to 0, "dailyResetMinute" to 0), rooms.getFreeRoomConfig())
        assertEquals(mapOf("day1" to 1, "day2" to 2, "day3" to 3, "day4" to 4, "day5" to 5), rooms.getDailyRewardConfig())

        rooms.saveFreeRoomConfig(3, 45, 6, 30)
        rooms.saveDailyRewardConfig(2, 4, 6, 8, 10, sundayOverride = 20)
        val free = rooms.getFreeRoomConfig()
        // Saved numbers are read through Number and compared as Long, since a stored whole number
        // may not come back as Int.
        assertEquals(listOf(3L, 45L, 6L, 30L), listOf("freeRoomsPerDay", "scheduleIntervalMinutes", "dailyResetHour", "dailyResetMinute").map { (free[it] as Number).toLong() })
        // Saving the free-room settings also stores the Asia/Kolkata time zone.
        assertEquals("Asia/Kolkata", free["timezone"])
        val reward = rooms.getDailyRewardConfig()
        // The Saturday override was not passed to save, so it is stored as -1.
        assertEquals(listOf(2L, 4L, 6L, 8L, 10L, -1L, 20L), listOf("day1", "day2", "day3", "day4", "day5", "saturdayOverride", "sundayOverride").map { (reward[it] as Number).toLong() })
    }

    @Test
    fun adminQuestions_savedListedDeleted_andMirroredUnderGeneral() = runBlocking {
        // A blank id makes the repository assign a new non-blank id.
        rooms.saveAdminQuestion(Question("", "Capital of Nepal?", listOf("Kathmandu", "Pokhara"), 0))
        rooms.saveAdminQuestion(Question("adm_2", "2 + 2?", listOf("3", "4"), 1))
        // Saving again under adm_2 replaces that question, so two questions are listed, not three.
        rooms.saveAdminQuestion(Question("adm_2", "2 + 3?", listOf("5", "4"), 0))
        val listed = rooms.observeAdminQuestions().first()
        assertEquals(setOf("Capital of Nepal?", "2 + 3?"), listed.map { it.questionText }.toSet())
        val newId = listed.single { it.id != "adm_2" }.id
        assertTrue(newId.isNotBlank())
        // Every admin question is also written under questions/General, the bank that
        // getQuestionsForRoom reads.
        assertEquals(listed.toSet(), mirrored().toSet())

        // Deleting removes the question from both the admin list and the General node.
        rooms.deleteAdminQuestion(newId)
        assertEquals(listOf("adm_2"), rooms.observeAdminQuestions().first().map { it.id })
        assertEquals(listOf("adm_2"), mirrored().map { it.id })
    }

    @Test
    fun observeAllRooms_listsEveryRoomWhateverItsStatus_newestFirst() = runBlocking {
        val first = rooms.createPaidRoom("user_host", "Host", 20, customTitle = "First")
        Thread.sleep(5)
        val second = rooms.createPaidRoom("user_host", "Host", 20, customTitle = "Second")
        // A paid room completed with no winners becomes COMPLETED; the later room is set to
        // DISBANDED directly.
        rooms.completeRoom(first, emptyList(), users)
        rooms.updateRoomStatus(second, "DISBANDED")
        val all = rooms.observeAllRooms().first()
        // Both statuses still appear, and the room created later comes first.
        assertEquals(listOf(second to "DISBANDED", first to "COMPLETED"), all.map { it.roomId to it.status })
    }

    // ── helpers ──

    /** Registers a user through the repository; purchased coins are bought, winning coins come from a won quiz (300). */
    private suspend fun user(phone: String, purchased: Long = 0, winning: Boolean = false): String {
        val uid = users.registerOrGetUser(phone).uid
        if (purchased > 0) users.purchaseCoins(uid, purchased, "pack")
        if (winning) users.creditQuizWin(uid, "ROOM_WON")
        return uid
    }

    /**
     * Reads the Firestore document users/<uid>; the !! fails the test if the user was never
     * stored.
     */
    private suspend fun profile(uid: String): UserProfile =
        FirebaseFirestore.getInstance().collection("users").document(uid).get().await().toObject(UserProfile::class.java)!!

    private suspend fun wallet(uid: String): UserWallet = profile(uid).wallet

    /**
     * The first emission of the transaction feed is the ledger as it stands now.
     */
    private suspend fun ledger(uid: String): List<WalletTransaction> = users.observeUserTransactions(uid).first()

    /**
     * Reads the questions/General node directly, skipping children that do not convert to
     * Question.
     */
    private suspend fun mirrored(): List<Question> =
        FirebaseDatabase.getInstance().getReference("questions/General").get().await().children.mapNotNull { it.getValue(Question::class.java) }

    private fun player(uid: String, score: Int, responseTimeMs: Long) =
        PlayerInRoom(uid = uid, name = uid, score = score, responseTimeMs = responseTimeMs)
}
