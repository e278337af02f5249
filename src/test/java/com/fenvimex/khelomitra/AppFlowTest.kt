/*
 * Runs the app's general user journeys end to end under Robolectric: sign-in, profile setup, home
 * and practice limits, joining by code, wallet purchases and claims, profile pages and logout.
 * Each test first seeds users and rooms through the repositories, then calls start() to launch
 * MainActivity and drives the screens with the base class helpers. After that it checks what is on
 * screen, the toast text, and the stored wallet, ledger or claim records. When a test needs a
 * second launch, it closes the current scenario first so the new start reads the changed session.
 */
package com.fenvimex.khelomitra

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.fenvimex.khelomitra.data.model.ClaimRequest
import com.fenvimex.khelomitra.data.model.UserProfile
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Each job run from the app's start through MainActivity, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest : AppTestBase() {
    /** A signed-in user with a complete profile, as sign-in and profile setup leave it. */
    private fun signedInUser(phone: String = "9876543210", name: String = "Asha Rao"): UserProfile = runBlocking {
        // The base class builds a new repository on each access, so the repository is captured
        // once and the whole setup runs against one instance.
        val repo = users
        val user = repo.registerOrGetUser(phone)
        // The username comes from the name: lowercased, with spaces turned into underscores, so
        // "Asha Rao" becomes "asha_rao", which the profile test later sees as "@asha_rao".
        repo.updateProfile(user.uid, name, name.lowercase().replace(" ", "_"), "Female", "2000-01-31")
        // The non-null assertion fails the setup if registering did not leave a current user
        // cached.
        repo.getCurrentUser()!!
    }

    /**
     * Waiting for idle first lets toasts from pending work reach the shadow, so the newest one is
     * read; null means no toast was shown.
     */
    private fun latestToast(): String? { compose.waitForIdle(); return ShadowToast.getTextOfLatestToast()?.toString() }

    /**
     * The first launch has no session and lands on login. After seeding a complete user, the
     * second launch skips login and lands on home, where a fresh user shows two free practice
     * plays.
     */
    @Test fun j1_firstStartShowsLoginAndCachedSessionGoesHome() {
        start()
        see("SEND OTP")
        // The activity must be closed before the user is seeded, so the next start reads the new
        // cached session.
        scenario!!.close()
        signedInUser()
        start()
        see("Asha Rao")
        see("Free plays left today: 2")
    }

    @Test fun sessionRouting_incompleteProfileGoesToSetup_andExpiredPaidRoomsAreClosedAtStart() {
        val host = signedInUser()
        val roomId = runBlocking { rooms.createPaidRoom(hostUid = host.uid, hostName = host.fullName, entryFee = 20L) }
        // This moves the room's creation time 25 × 3,600,000 ms, or 25 hours, into the past, old
        // enough for the start-up check to close it as EXPIRED.
        FirebaseDatabase.getInstance().getReference("rooms").child(roomId).child("createdAt").setValue(System.currentTimeMillis() - 25 * 3_600_000L)
        // With the host's session cleared, a new phone number registers a user whose profile is
        // incomplete, so start() must route to the setup screen.
        users.clearSession()
        runBlocking { users.registerOrGetUser("9000000001") } // a new sign-in leaves the profile incomplete
        start()
        see("SAVE & CONTINUE")
        assertEquals("EXPIRED", runBlocking { rooms.getRoomById(roomId) }!!.status)
    }

    @Test fun j2_signInGivesNewUserTheWelcomeBonus_andKnownUserGoesHome() {
        start()
        type("phone", "9123456780")
        click("SEND OTP")
        type("otp", "123456")
        click("VERIFY")
        see("SAVE & CONTINUE")
        // Verifying the OTP is expected to cache the new user's uid, so this assertion fails if
        // sign-in did not.
        val uid = users.getCachedUid()!!
        assertEquals(10L, runBlocking { users.getCurrentUser() }!!.wallet.bonusCoins)
        // Exactly one ledger entry is expected, so the welcome bonus is the only credit on a new
        // account.
        assertEquals(listOf("WELCOME_BONUS"), ledger(uid).map { it.reason })

        scenario!!.close()
        val known = signedInUser(phone = "9876543210")
        users.clearSession()
        start()
        type("phone", known.phoneNumber)
        click("SEND OTP")
        click("VERIFY")
        see("Asha Rao")
        // A known user signing in again still has only one ledger entry, so the welcome bonus is
        // not granted twice.
        assertEquals(1, ledger(known.uid).size)
    }

    @Test fun j3_profileSetupSavesTheProfile_andATakenUsernameIsRefused() {
        signedInUser(phone = "9111111111", name = "Ravi Kumar")
        users.clearSession()
        runBlocking { users.registerOrGetUser("9222222222") }
        start()
        see("SAVE & CONTINUE")
        type("fullName", "Meera Shah")
        // The stored username is "ravi_kumar", so refusing "Ravi_Kumar" shows the taken check
        // ignores case, while the message echoes the typed form.
        type("username", "Ravi_Kumar")
        type("dob", "1999-05-04")
        click("Female")
        click("SAVE & CONTINUE")
        assertEquals("Username 'Ravi_Kumar' is already taken. Please choose another.", latestToast())
        see("SAVE & CONTINUE")

        // The type helper appends text, so the field is cleared before the second username is
        // entered.
        compose.onNodeWithTag("username").performTextClearance()
        type("username", "meera_s")
        click("SAVE & CONTINUE")
        see("@meera_s")
        // The uid is read as "user_" followed by the phone number, the form registerOrGetUser is
        // expected to give.
        val saved = runBlocking { users.fetchUserProfile("user_9222222222") }!!
        assertEquals(listOf("Meera Shah", "meera_s", "Female", "1999-05-04"), listOf(saved.fullName, saved.username, saved.gender, saved.dob))
        assertTrue(saved.isProfileCompleted)
    }

    @Test fun j4_homeListsSeededRooms_andPracticeRoomOpensDetails() {
        signedInUser()
        start()
        see("General Knowledge Arena")
        see("Mega Quiz Contest")
        play("General Knowledge Arena")
        see("JOIN ROOM")
    }

    /**
     * With both daily plays used, the paid room is refused by the wallet rule, since this user has
     * no purchased coins. The free room is refused by the daily limit, and the counter stays at 0.
     */
    @Test fun roomChoice_paidRoomNeedsTheWalletRule_freeRoomsStopAfterTwoPlays() {
        val user = signedInUser()
        runBlocking { repeat(2) { users.checkAndIncrementPracticePlay(user.uid) } }
        start()
        see("Free plays left today: 0")
        play("Mega Quiz Contest")
        assertTrue(latestToast()!!.startsWith("Insufficient balance!"))
        play("Cricket Masterclass Arena")
        assertEquals("Daily limit of 2 free practice plays reached!", latestToast())
        see("Free plays left today: 0")
    }

    /**
     * The room is made under one user, then the session switches to another user who joins it by
     * code. The code is typed without the "ROOM_" prefix, and the app must still find the room.
     */
    @Test fun j5_joinByCodeWithoutPrefix_opensThePrivateRoomWithItsPassword() {
        val host = signedInUser(phone = "9333333333", name = "Host One")
        val roomId = runBlocking {
            rooms.createPaidRoom(hostUid = host.uid, hostName = host.fullName, entryFee = 30L, maxPlayers = 20, customTitle = "Secret Arena", isPrivate = true, password = "pw1")
        }
        users.clearSession()
        signedInUser()
        start()
        click("JOIN WITH CODE")
        type("roomCode", "nope")
        click("JOIN ROOM")
        assertEquals("Room not found with code: nope", latestToast())

        click("JOIN WITH CODE")
        // A known code with the wrong password must fail on the password, not on lookup.
        type("roomCode", roomId.removePrefix("ROOM_"))
        type("roomPassword", "wrong")
        click("JOIN ROOM")
        assertEquals("Incorrect password for private room.", latestToast())

        click("JOIN WITH CODE")
        type("roomCode", roomId.removePrefix("ROOM_"))
        type("roomPassword", "pw1")
        click("JOIN ROOM")
        see("Secret Arena")
        see("JOIN ROOM")
    }

    @Test fun j12_walletBuysCoinsAndClaimsWinningCoins_tooLargeClaimRefused() {
        val user = signedInUser()
        // This gives the user 300 winning coins, the balance the claim checks below are measured
        // against.
        runBlocking { users.creditQuizWin(user.uid, "ROOM_1", 300L) }
        start()
        click("Wallet")
        see("Claim winning coins")
        click("BUY 50")
        compose.waitForIdle()
        assertEquals(50L, runBlocking { users.getCurrentUser() }!!.wallet.purchasedCoins)
        assertTrue(ledger(user.uid).any { it.reason == "COIN_PURCHASE" && it.amount == 50L })

        // A claim of 500 exceeds the 300 available and is refused with the balance in the message.
        // A claim of 100 then moves from winning to locked, 300 → 200 and 0 → 100, and writes a
        // PENDING claim and a LOCK entry.
        type("claimAmount", "500")
        click("CLAIM")
        assertEquals("Insufficient Winning Coins! Available: 300", latestToast())
        compose.onNodeWithTag("claimAmount").performTextClearance()
        type("claimAmount", "100")
        click("CLAIM")
        compose.waitForIdle()
        val wallet = runBlocking { users.getCurrentUser() }!!.wallet
        assertEquals(listOf(200L, 100L), listOf(wallet.winningCoins, wallet.lockedWinningCoins))
        assertEquals("PENDING", claims(user.uid).single().status)
        assertTrue(ledger(user.uid).any { it.type == "LOCK" && it.amount == 100L })
    }

    @Test fun j13_ledgerAndClaimRequestsAreListed() {
        val user = signedInUser()
        runBlocking {
            users.creditQuizWin(user.uid, "ROOM_1", 300L)
            // Submitting the 120-coin claim is what writes the WITHDRAWAL_LOCK ledger entry and
            // the PENDING request the two lists must show.
            users.submitClaimRequest(user.uid, user.phoneNumber, 120L)
        }
        start()
        click("Wallet")
        click("TRANSACTIONS")
        see("WELCOME_BONUS")
        see("QUIZ_WIN")
        see("WITHDRAWAL_LOCK")
        // The Back icon returns from the transactions list to the wallet, where the claim-requests
        // entry is.
        compose.onNodeWithContentDescription("Back").performClick()
        click("CLAIM REQUESTS")
        see("120 coins")
        see("PENDING")
    }

    @Test fun j14_profileShowsTheUserAndOpensStatsAndHistory() {
        val user = signedInUser()
        start()
        click("Profile")
        see("@asha_rao")
        see(user.phoneNumber)
        click("My Stats")
        see("Quizzes played")
        compose.onNodeWithContentDescription("Back").performClick()
        click("Quiz History")
        see("No quizzes played yet")
    }

    /**
     * Logout is tried from two places, the Settings device logout and the Profile button. Each
     * must return to login and drop the cached session, and a fresh start must stay on login.
     */
    @Test fun j15_policyPagesOpenAndClose_logoutClearsTheSession() {
        signedInUser()
        start()
        click("Profile")
        click("Settings")
        click("Privacy Policy")
        click("Understood")
        // The policy dialog must be gone after its button is pressed, so no node with that text
        // may remain.
        assertTrue(compose.onAllNodesWithText("Understood").fetchSemanticsNodes().isEmpty())
        click("🚪 Logout from Device")
        see("SEND OTP")
        assertFalse(users.isUserLoggedIn())
        scenario!!.close()
        start()
        see("SEND OTP")

        scenario!!.close()
        signedInUser()
        start()
        click("Profile")
        click("Logout")
        see("SEND OTP")
        assertEquals(null, users.getCachedUid())
    }

    /**
     * Reads only the first value the claims flow emits, as the current list.
     */
    private fun claims(uid: String): List<ClaimRequest> = runBlocking { users.observeUserClaimRequests(uid).first() }
}
