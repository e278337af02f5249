package com.fenvimex.khelomitra

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.repository.QuizRoomRepository
import com.fenvimex.khelomitra.data.repository.UserRepository
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Each job run from the app's start through MainActivity, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val users get() = UserRepository(context)
    private val rooms get() = QuizRoomRepository()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun resetStores() {
        FirebaseDatabase.reset()
        FirebaseFirestore.reset()
        context.getSharedPreferences("khelomitra_user_prefs", Context.MODE_PRIVATE).edit().clear().commit()
    }

    @After fun closeApp() { scenario?.close() }

    /** Starts the app and waits past the splash. */
    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
    }

    private fun see(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)

    /** A signed-in user with a complete profile, as sign-in and profile setup leave it. */
    private fun signedInUser(phone: String = "9876543210", name: String = "Asha Rao"): UserProfile = runBlocking {
        val repo = users
        val user = repo.registerOrGetUser(phone)
        repo.updateProfile(user.uid, name, name.lowercase().replace(" ", "_"), "Female", "2000-01-31")
        repo.getCurrentUser()!!
    }

    @Test fun j1_firstStartShowsLoginAndCachedSessionGoesHome() {
        start()
        see("SEND OTP")
        scenario!!.close()
        signedInUser()
        start()
        see("Asha Rao")
    }

    @Test fun j2_signInGivesNewUserTheWelcomeBonus() {
        start()
        type("phone", "9123456780")
        click("SEND OTP")
        type("otp", "123456")
        click("VERIFY")
        see("SAVE & CONTINUE")
        val uid = users.getCachedUid()!!
        val profile = runBlocking { users.getCurrentUser() }!!
        assertEquals(10L, profile.wallet.bonusCoins)
        assertEquals(uid, profile.uid)
    }
}
