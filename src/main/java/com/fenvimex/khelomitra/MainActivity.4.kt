package com.fenvimex.khelomitra

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserWallet
import com.fenvimex.khelomitra.data.repository.UserRepository
import com.fenvimex.khelomitra.ui.theme.primaryPurple
import com.fenvimex.khelomitra.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // ── Repositories ──────────────────────────────────────────────────────────
    private lateinit var userRepo: UserRepository

    companion object {
        private const val DAILY_PRACTICE_FREE_LIMIT = 2
        internal fun onRoomSelected(
            activity: MainActivity,
            selectedRoomId: MutableState<String>,
            selectedRoomType: MutableState<String>,
            selectedRoomName: MutableState<String>,
            selectedCategory: MutableState<String>,
            selectedEntryFee: MutableState<Long>,
            liveRooms: State<List<QuizRoom>>,
            selectedTotalQuestions: MutableIntState,
            selectedTimePerQuestion: MutableIntState,
            currentUser: MutableState<UserProfile?>,
            currentScreen: MutableState<ScreenState>,
            roomId: String,
            roomType: String,
            roomName: String,
            category: String,
            fee: Long
        ) {
            // An empty room id falls back to a fixed default room
            setSelectedRoomId(selectedRoomId, roomId.ifEmpty { "125689" })
            setSelectedRoomType(selectedRoomType, roomType)
            setSelectedRoomName(selectedRoomName, roomName)
            setSelectedCategory(selectedCategory, category)
            setSelectedEntryFee(selectedEntryFee, fee)
            // The lookup uses the stored id after the fallback, so an empty roomId searches the
            // live rooms for the default room.
            val actualRoom = getLiveRooms(liveRooms).find { it.roomId == getSelectedRoomId(selectedRoomId) }
            // If the room is not in the live list, it defaults to 5 questions and 15 seconds per
            // question.
            setSelectedTotalQuestions(selectedTotalQuestions, actualRoom?.totalQuestions ?: 5)
            setSelectedTimePerQuestion(selectedTimePerQuestion, actualRoom?.timePerQuestion ?: 15)
            
            // If no live room matches, actualRoom is null and isHost is false, so the fee rules
            // below apply.
            val isHost = actualRoom?.hostUid == (getCurrentUser(currentUser)?.uid ?: "")
            // The room id, type, name, category and fee are stored before any check, so a refused
            // join still leaves them pointing at this room.
            if (fee > 0 && !isHost) {
                val cu = getCurrentUser(currentUser)
                // A user with no wallet is checked against an empty UserWallet instead of being
                // let through.
                val userWallet = cu?.wallet ?: UserWallet()
                val check = activity.userRepo.canJoinPaidRoom(userWallet, fee)
                // first says whether joining is allowed, and second is the message shown to the
                // user when it is not.
                if (!check.first) {
                    Toast.makeText(activity, check.second, Toast.LENGTH_SHORT).show()
                    return
                }
                setCurrentScreen(currentScreen, ScreenState.ROOM_DETAILS)
            } else if (fee > 0 && isHost) {
                setCurrentScreen(currentScreen, ScreenState.ROOM_DETAILS)
            } else {
                val cu = getCurrentUser(currentUser)
                val ds = cu?.dailyPractice
                // Free rooms allow DAILY_PRACTICE_FREE_LIMIT plays. With the limit at 2, playsUsed
                // 1 still opens the room and playsUsed 2 is refused. A missing user or daily
                // record counts as 0 plays.
                if ((ds?.playsUsed ?: 0) >= DAILY_PRACTICE_FREE_LIMIT) {
                    Toast.makeText(activity, "Daily limit of $DAILY_PRACTICE_FREE_LIMIT free practice plays reached!", Toast.LENGTH_LONG).show()
                } else {
                    setCurrentScreen(currentScreen, ScreenState.ROOM_DETAILS)
                }
            }
        }

        internal fun onRoomCodeEntered(
            coroutineScope: CoroutineScope,
            activity: MainActivity,
            currentUser: MutableState<UserProfile?>,
            selectedRoomId: MutableState<String>,
            selectedRoomType: MutableState<String>,
            selectedRoomName: MutableState<String>,
            selectedCategory: MutableState<String>,
            selectedEntryFee: MutableState<Long>,
            selectedTotalQuestions: MutableIntState,
            selectedTimePerQuestion: MutableIntState,
            currentScreen: MutableState<ScreenState>,
            roomCode: String,
            passwordAttempt: String
        ) {
            // The join runs in a coroutine, so this returns before the join finishes and screen
            // changes come from joinRoomCodeTask.
            coroutineScope.launch {
                joinRoomCodeTask(activity, roomCode, passwordAttempt, currentUser, selectedRoomId, selectedRoomType, selectedRoomName, selectedCategory, selectedEntryFee, selectedTotalQuestions, selectedTimePerQuestion, currentScreen)
            }
        }

        internal fun onOpenWallet(currentScreen: MutableState<ScreenState>) {
            setCurrentScreen(currentScreen, ScreenState.WALLET)
        }

        internal fun onOpenCreateQuiz(currentScreen: MutableState<ScreenState>) {
            setCurrentScreen(currentScreen, ScreenState.CREATE_QUIZ)
        }

        internal fun onOpenProfile(currentScreen: MutableState<ScreenState>) {
            setCurrentScreen(currentScreen, ScreenState.PROFILE)
        }

        // ── Reconnect dialog handlers ────────────────────────────────────────────
        internal fun onReconnectDismiss(dismissedReconnectRooms: SnapshotStateList<String>, recRoom: QuizRoom, showReconnectDialog: MutableState<Boolean>, reconnectCandidateRoom: MutableState<QuizRoom?>) {
            dismissedReconnectRooms.add(recRoom.roomId)
            setShowReconnectDialog(showReconnectDialog, false)
            setReconnectCandidateRoom(reconnectCandidateRoom, null)
        }

        @Composable
        internal fun ReconnectMessage(recRoom: QuizRoom, refundAmount: Long) {
            Text(
                text = "You were previously joined in '${recRoom.title}'. The contest is still running!\n\nWould you like to rejoin now (Free), or exit the room with a 10% deduction ($refundAmount coins refunded)?",
                color = textPrimary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }

        @Composable
        internal fun ReconnectRejoinButton(
            recRoom: QuizRoom,
            coroutineScope: CoroutineScope,
            activity: MainActivity,
            showReconnectDialog: MutableState<Boolean>,
            selectedRoomId: MutableState<String>,
            selectedRoomType: MutableState<String>,
            selectedRoomName: MutableState<String>,
            selectedCategory: MutableState<String>,
            selectedEntryFee: MutableState<Long>,
            selectedTotalQuestions: MutableIntState,
            selectedTimePerQuestion: MutableIntState,
            activeQuestions: MutableState<List<Question>>,
            currentScreen: MutableState<ScreenState>,
            reconnectCandidateRoom: MutableState<QuizRoom?>
        ) {
            Button(
                onClick = remember(recRoom, coroutineScope, activity) { {
                    // The dialog is closed and the selection filled in right away, before the
                    // rejoin task runs, so that task and the next screen see this room.
                    setShowReconnectDialog(showReconnectDialog, false)
                    setSelectedRoomId(selectedRoomId, recRoom.roomId)
                    setSelectedRoomType(selectedRoomType, recRoom.roomType)
                    setSelectedRoomName(selectedRoomName, recRoom.title)
                    setSelectedCategory(selectedCategory, recRoom.category)
                    setSelectedEntryFee(selectedEntryFee, recRoom.entryFee)
                    setSelectedTotalQuestions(selectedTotalQuestions, recRoom.totalQuestions)
                    setSelectedTimePerQuestion(selectedTimePerQuestion, recRoom.timePerQuestion)
                    // launch does not wait, so the candidate below is cleared before
                    // roomRejoinTask finishes.
                    coroutineScope.launch {
                        roomRejoinTask(activity, recRoom, activeQuestions, currentScreen)
                    }
                    setReconnectCandidateRoom(reconnectCandidateRoom, null)
                } },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = primaryPurple)
            ) { RejoinReconnectText() }
        }

        @Composable
        internal fun ReconnectExitButton(
            recRoom: QuizRoom,
            coroutineScope: CoroutineScope,
            activity: MainActivity,
            refundAmount: Long,
            dismissedReconnectRooms: SnapshotStateList<String>,
            showReconnectDialog: MutableState<Boolean>,
            currentUser: MutableState<UserProfile?>,
            reconnectCandidateRoom: MutableState<QuizRoom?>
        ) {
            // refundAmount is a key so that a changed refund rebuilds the handler and the exit
            // task gets the current amount.
            TextButton(onClick = remember(recRoom, coroutineScope, activity, refundAmount) { {
                // Exiting records the room as dismissed in the same way as onReconnectDismiss,
                // before the refund task starts.
                dismissedReconnectRooms.add(recRoom.roomId)
                setShowReconnectDialog(showReconnectDialog, false)
                // The refund runs in a coroutine. The dialog is already hidden and the candidate
                // is cleared without waiting for the result.
                coroutineScope.launch {
                    reconnectExitTask(activity, recRoom, refundAmount, currentUser)
                }
                setReconnectCandidateRoom(reconnectCandidateRoom, null)
            } }) { ReconnectExitText() }
        }

        internal fun onCreateRoom(
            coroutineScope: CoroutineScope,
            activity: MainActivity,
            currentUser: MutableState<UserProfile?>,
            selectedRoomId: MutableState<String>,
            selectedRoomType: MutableState<String>,
            selectedRoomName: MutableState<String>,
            selectedCategory: MutableState<String>,
            selectedEntryFee: MutableState<Long>,
            selectedTotalQuestions: MutableIntState,
            selectedTimePerQuestion: MutableIntState,
            currentScreen: MutableState<ScreenState>,
            title: String,
            entryFee: Long,
            maxPlayers: Int,
            finalTotalQuestions: Int,
            finalTimePerQuestion: Int,
            isPrivate: Boolean,
            password: String
        ) {
            // Room creation runs in a coroutine, so any selection or screen change comes from
            // createRoomTask after this returns.
            coroutineScope.launch {
                createRoomTask(activity, entryFee, maxPlayers, finalTotalQuestions, finalTimePerQuestion, title, isPrivate, password, currentUser, selectedRoomId, selectedRoomType, selectedRoomName, selectedCategory, selectedEntryFee, selectedTotalQuestions, selectedTimePerQuestion, currentScreen)
            }
        }

        internal fun onBackToHome(currentScreen: MutableState<ScreenState>) {
            setCurrentScreen(currentScreen, ScreenState.HOME)
        }

        internal fun onHomeAfterDismiss(currentScreen: MutableState<ScreenState>) {
            setCurrentScreen(currentScreen, ScreenState.HOME)
        }

        internal fun onOpenWalletFromHome(currentScreen: MutableState<ScreenState>) {
            setCurrentScreen(currentScreen, ScreenState.WALLET)
        }

        internal fun onOpenProfileFromHome(currentScreen: MutableState<ScreenState>) {
            setCurrentScreen(currentScreen, ScreenState.PROFILE)
        }

        internal fun shareRoom(activity: MainActivity, activeRoom: QuizRoom?, selectedRoomId: MutableState<String>, selectedRoomName: MutableState<String>) {
            // With no active room, the invite uses the stored room name, treats the room as not
            // private, and sends an empty password.
            shareRoomInvite(activity, getSelectedRoomId(selectedRoomId), activeRoom?.title ?: getSelectedRoomName(selectedRoomName), activeRoom?.isPrivate ?: false, activeRoom?.password ?: "")
        }
    }

}
