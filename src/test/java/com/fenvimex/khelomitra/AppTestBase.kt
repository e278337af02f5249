/*
 * Shared harness for the app's flow tests. Before each test it empties both stores and the session
 * preferences, so every test starts MainActivity on empty stores with no user. start() launches
 * the activity through ActivityScenario and moves the Compose clock past the splash. The see,
 * none, click, type and play helpers then find nodes by text or test tag, waiting for idle between
 * actions. Tests seed data and read results through fresh repository instances from the users,
 * rooms and ledger helpers.
 */
package com.fenvimex.khelomitra

import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenvimex.khelomitra.data.model.WalletTransaction
import com.fenvimex.khelomitra.data.repository.QuizRoomRepository
import com.fenvimex.khelomitra.data.repository.UserRepository
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * Starts MainActivity on empty stores and no session, and drives its screens as a user would.
 */
abstract class AppTestBase {
    /**
     * The rule hosts no content itself: start() launches the activity, and the rule only finds and
     * drives its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Each access builds a new repository on the application context, so tests that need one
     * instance across calls must keep it in a local.
     */
    protected val users get() = UserRepository(context)
    protected val rooms get() = QuizRoomRepository()
    protected var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Runs before each test so no store data or session carries over from an earlier test.
     */
    @Before fun resetStores() {
        FirebaseDatabase.reset()
        FirebaseFirestore.reset()
        signOut()
    }

    @After fun closeApp() { scenario?.close() }

    /**
     * commit() writes synchronously, so a start() right after sees no cached session.
     */
    protected fun signOut() = context.getSharedPreferences("khelomitra_user_prefs", Context.MODE_PRIVATE).edit().clear().commit()

    /** Starts the app and waits past the splash. */
    protected fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The test controls the main clock, so it is advanced 3 s past the splash rather than
        // waiting in real time.
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
    }

    /**
     * Waits up to 5 s for any node containing the text; if none appears, the wait fails the test.
     */
    protected fun see(text: String) = compose.waitUntil(5_000) { !none(text) }

    /**
     * The match is by substring, so a short text such as "20" also matches longer labels that
     * contain it.
     */
    protected fun none(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()

    protected fun click(text: String) {
        see(text)
        // Unlike see, the click target is found by exact text and must be a single node. Scrolling
        // is attempted but ignored when the node has no scrollable parent.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /**
     * performTextInput appends to what the field holds, so callers clear or replace the text first
     * when it must change.
     */
    protected fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)

    /** Presses PLAY on the home card of the room with this title. */
    protected fun play(title: String) {
        see(title)
        // Home shows a PLAY button on every card, so the one chosen must have a sibling carrying
        // the room title.
        compose.onNode(hasText("PLAY") and hasAnySibling(hasText(title))).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /**
     * Reads only the first value the transactions flow emits, as the user's current ledger.
     */
    protected fun ledger(uid: String): List<WalletTransaction> = runBlocking { users.observeUserTransactions(uid).first() }
}
