/*
 * Runs the whole app inside one activity: a remembered ScreenState value chooses which Compose
 * screen the large when block draws, and every screen callback changes that value or other
 * remembered state. The state lives in MutableState objects created inside setContent. These
 * objects are passed by reference into member and companion handlers, which write back to them;
 * because composition reads them through delegated vars, each write redraws the screen. Repository
 * flows for open rooms, completed rooms, joined players, transactions and claims are collected as
 * Compose state, and suspend handlers run in the composition's coroutine scope. The usual path is
 * splash, then the session check or login and OTP, profile setup, home, the room screens, the
 * countdown, a question and result loop, live stats, leaderboard, winner celebration, and finally
 * home or coins credited.
 */
package com.fenvimex.khelomitra

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.RoomWinner
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.model.UserStats
import com.fenvimex.khelomitra.data.model.UserWallet
import com.fenvimex.khelomitra.data.repository.QuizRoomRepository
import com.fenvimex.khelomitra.data.repository.UserRepository
import com.fenvimex.khelomitra.ui.screens.ClaimRequestsScreen
import com.fenvimex.khelomitra.ui.screens.CoinsCreditedScreen
import com.fenvimex.khelomitra.ui.screens.CreateQuizScreen
import com.fenvimex.khelomitra.ui.screens.HomeScreen
import com.fenvimex.khelomitra.ui.screens.LeaderboardScreen
import com.fenvimex.khelomitra.ui.screens.LiveStatsScreen
import com.fenvimex.khelomitra.ui.screens.LoginScreen
import com.fenvimex.khelomitra.ui.screens.MyStatsScreen
import com.fenvimex.khelomitra.ui.screens.OtpScreen
import com.fenvimex.khelomitra.ui.screens.ProfileScreen
import com.fenvimex.khelomitra.ui.screens.ProfileSetupScreen
import com.fenvimex.khelomitra.ui.screens.QuestionScreen
import com.fenvimex.khelomitra.ui.screens.QuizHistoryScreen
import com.fenvimex.khelomitra.ui.screens.QuizStartingScreen
import com.fenvimex.khelomitra.ui.screens.ResultSubmittedScreen
import com.fenvimex.khelomitra.ui.screens.RoomDetailsScreen
import com.fenvimex.khelomitra.ui.screens.SettingsScreen
import com.fenvimex.khelomitra.ui.screens.SplashScreen
import com.fenvimex.khelomitra.ui.screens.TransactionsScreen
import com.fenvimex.khelomitra.ui.screens.WaitingLobbyScreen
import com.fenvimex.khelomitra.ui.screens.WalletScreen
import com.fenvimex.khelomitra.ui.screens.WinnerCelebrationScreen
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.ErrorRed
import com.fenvimex.khelomitra.ui.theme.KheloMitraTheme
import com.fenvimex.khelomitra.ui.theme.PrimaryPurple
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Khelo Mitra MainActivity switching between the Compose screens
 * with edge-to-edge layout enabled.
 */
class MainActivity : ComponentActivity() {
    // ── Repositories ──────────────────────────────────────────────────────────
    // User profile, wallet and session storage
    lateinit var userRepo: UserRepository
    
    // Quiz room repository
    internal val quizRoomRepo = QuizRoomRepository()

    /**
     * Creates the user repository, turns on edge-to-edge drawing, and installs one composable tree
     * that holds all app state and screen routing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before setContent, because the composition reads userRepo straight away
        // for the cached profile and uid, and reading a lateinit property before it is assigned
        // throws UninitializedPropertyAccessException.
        userRepo = UserRepository(applicationContext)
        enableEdgeToEdge()

        // All state below is created with remember, not rememberSaveable, so it lasts only while
        // this content stays composed; an activity recreation starts again at SPLASH with fresh
        // values.
        setContent {
            KheloMitraTheme {
                // Handlers launch their suspend work in this scope, so that work is cancelled when
                // this content leaves composition.
                val scope = rememberCoroutineScope()
                
                // Track the screen currently displayed within application
                val currentScreenState = remember { mutableStateOf(ScreenState.SPLASH) }
                var currentScreen by currentScreenState
                // Set by onOtpRequested. The OTP screen and registerUser read it, and saveProfile
                // and the wallet and profile screens fall back to it for the phone number.
                val mobileNumberState = remember { mutableStateOf("") }
                val mobileNumber by mobileNumberState
                // The current user starts from the locally cached profile
                val currentUserState = remember { mutableStateOf(userRepo.getCachedUserProfile()) }
                val user by currentUserState

                // Track selected room and game session details
                val selectedRoomIdState = remember { mutableStateOf("125689") }
                val selectedRoomId by selectedRoomIdState
                val selectedRoomTypeState = remember { mutableStateOf("PRACTICE") }
                val selectedRoomNameState = remember { mutableStateOf("General Knowledge Arena") }
                val selectedRoomName by selectedRoomNameState
                val selectedCategoryState = remember { mutableStateOf("General Knowledge") }
                val selectedCategory by selectedCategoryState
                val selectedEntryFeeState = remember { mutableStateOf(0L) }
                val selectedEntryFee by selectedEntryFeeState
                
                // These defaults of 5 questions and 15 seconds match the fallbacks that
                // onRoomSelected uses when the live room is not found.
                val selectedTotalQuestionsState = remember { mutableIntStateOf(5) }
                val selectedTotalQuestions by selectedTotalQuestionsState
                val selectedTimePerQuestionState = remember { mutableIntStateOf(15) }
                val selectedTimePerQuestion by selectedTimePerQuestionState

                // Track disconnected active room for reconnect prompt
                val reconnectCandidateRoomState = remember { mutableStateOf<QuizRoom?>(null) }
                val reconnectCandidateRoom by reconnectCandidateRoomState
                val showReconnectDialogState = remember { mutableStateOf(false) }
                val showReconnectDialog by showReconnectDialogState
                // Holds room ids the user dismissed or exited from the reconnect prompt.
                // reconnectCheckFlow skips them while this list lives; rejoining does not add the
                // room.
                val dismissedReconnectRooms = remember { mutableStateListOf<String>() }

                // Query active rooms in real-time
                val liveRooms = remember { quizRoomRepo.observeAvailableRooms() }.collectAsState(initial = emptyList())
                val availableRooms by liveRooms
                val completedRooms by remember { quizRoomRepo.observeCompletedRooms() }.collectAsState(initial = emptyList())

                // Observe user-specific feeds (transactions, claim status notices)
                val targetUserUid = user?.uid ?: userRepo.getCachedUid() ?: ""
                val transactions by remember(targetUserUid) { userRepo.observeUserTransactions(targetUserUid) }.collectAsState(initial = emptyList())
                val claimRequests by remember(targetUserUid) { userRepo.observeUserClaimRequests(targetUserUid) }.collectAsState(initial = emptyList())

                // Lookup the room object corresponding to the selected room ID
                val selectedRoom = availableRooms.find { it.roomId == selectedRoomId }

                // Observe players currently joined in the selected room
                val joinedPlayersState = remember(selectedRoomId) { quizRoomRepo.observeJoinedPlayers(selectedRoomId) }.collectAsState(initial = emptyList())
                val joinedPlayers by joinedPlayersState

                // State for the active quiz game question/score
                val activeQuestions = remember { mutableStateOf<List<Question>>(emptyList()) }
                val currentQuestionIdx = remember { mutableIntStateOf(0) }
                val selectedOptionIdx = remember { mutableIntStateOf(-1) }
                val userFinalScore = remember { mutableIntStateOf(0) }
                val calculatedWinners = remember { mutableStateOf<List<RoomWinner>>(emptyList()) }
                val leaderboardPlayers = remember { mutableStateOf<List<PlayerInRoom>>(emptyList()) }

                // One-time startup check
                LaunchedEffect(Unit) {
                    // Because the Unit key never changes, this runs only when the content first
                    // enters composition. ExpirePaidRoomsAction is invoked first, and
                    // refreshCurrentUser then replaces the profile with what
                    // userRepo.getCurrentUser() returns.
                    ExpirePaidRoomsAction(this@MainActivity)()
                    refreshCurrentUser(this@MainActivity, currentUserState)
                }

                // Keep the in-memory profile in sync once the user is known
                LaunchedEffect(user?.uid) {
                    // Keyed on the uid, so this reruns when the user changes, including null to a
                    // uid after login and a uid to null after logout. The state is passed so the
                    // action can write the loaded profile.
                    LoadUserProfileAction(this@MainActivity, currentUserState)()
                }

                // Offer to reconnect to a room the user is still part of
                LaunchedEffect(availableRooms, user?.uid, currentScreen) {
                    // Restarts, and cancels any check still pending, whenever the room list, the
                    // uid or the screen changes. The check itself only acts on HOME when no dialog
                    // is showing.
                    reconnectCheckFlow(dismissedReconnectRooms, this@MainActivity, currentUserState, currentScreenState, showReconnectDialogState, liveRooms, reconnectCandidateRoomState)
                }

                // Each branch draws one screen and wires its callbacks. A callback moves on either
                // by assigning currentScreen directly or through a handler that receives
                // currentScreenState.
                when (currentScreen) {
                    ScreenState.SPLASH -> {
                        // When the splash ends, checkExistingSession reads the cached profile and
                        // login state and picks HOME, PROFILE_SETUP or LOGIN.
                        SplashScreen(
                            onSplashFinished = {
                                checkExistingSession(this@MainActivity, currentUserState, currentScreenState)
                            }
                        )
                    }
                    
                    ScreenState.LOGIN -> {
                        // Sending the code only stores the phone and shows the OTP screen;
                        // onOtpRequested makes no repository call.
                        LoginScreen(
                            onSendCode = { phone ->
                                onOtpRequested(mobileNumberState, currentScreenState, phone)
                            }
                        )
                    }
                    
                    ScreenState.OTP -> {
                        // Verification launches registerUser with the stored number through
                        // startOtpRequest. The screen changes only when registration returns.
                        OtpScreen(
                            phoneNumber = mobileNumber,
                            onVerify = {
                                startOtpRequest(scope, this@MainActivity, mobileNumberState, currentUserState, currentScreenState)
                            }
                        )
                    }

                    ScreenState.PROFILE_SETUP -> {
                        // Fields are prefilled from the current profile, with gender defaulting to
                        // Male and avatar index to 0. A back action exists only when the profile
                        // is already completed. A picked image is uploaded at once under the
                        // profile's uid.
                        ProfileSetupScreen(
                            initialFullName = user?.fullName ?: "",
                            initialUsername = user?.username ?: "",
                            initialGender = user?.gender ?: "Male",
                            initialDob = user?.dob ?: "",
                            initialAvatarResId = user?.selectedAvatarIndex ?: 0,
                            initialAvatarUrl = user?.avatarUrl ?: "",
                            onPickImage = { uri -> userRepo.uploadAvatar(user?.uid ?: "", uri) },
                            onBackClick = if (user?.isProfileCompleted == true) {
                                { openProfileFromSetup(currentScreenState) }
                            } else null,
                            onSaveAndContinue = { name, username, gender, dob, avatarUrl, avatarResId ->
                                scope.launch {
                                    // A username another user holds is refused before anything is saved
                                    val errorMessage = mutableStateOf<String?>(null)
                                    // This runs inside scope.launch, so the suspend username check
                                    // can await. errorMessage and the gender, avatar url and index
                                    // states are fresh objects made for this one call. The
                                    // completion lambda falls back to the screen's gender, an
                                    // empty url and index 0 when those come back null.
                                    completeProfileSetup(
                                        checkUsernameAvailable = { checkUsernameAvailable(it, currentUserState) },
                                        cleanUsername = username,
                                        onProfileCompleted = { fullName, cleanUsername, chosenGender, cleanDob, chosenAvatarUrl, avatarIndex ->
                                            // Save user profile remotely and in the local cache
                                            saveProfile(this@MainActivity, scope, mobileNumberState, currentUserState, currentScreenState, fullName, cleanUsername, chosenGender ?: gender, cleanDob, chosenAvatarUrl ?: "", avatarIndex ?: 0)
                                        },
                                        cleanName = name,
                                        cleanDob = dob,
                                        isCheckingUsername = mutableStateOf(false),
                                        errorMessage = errorMessage,
                                        selectedGender = mutableStateOf(gender),
                                        selectedAvatarUrl = mutableStateOf(avatarUrl),
                                        selectedAvatarIndex = mutableIntStateOf(avatarResId)
                                    )
                                    // Read after completeProfileSetup returns. It is non-null only
                                    // when the username was refused, and in that case saveProfile
                                    // was never called.
                                    errorMessage.value?.let { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
                                }
                            }
                        )
                    }

                    ScreenState.HOME -> {
                        // playsUsed comes from the profile's dailyPractice and is 0 when that is
                        // absent. The subtraction below is clamped, so with a limit of 2 and 3
                        // recorded plays the screen gets 0, not -1.
                        val freePlaysUsed = user?.dailyPractice?.playsUsed ?: 0
                        // Two free practice plays per day
                        val freePlaysLeft = (DAILY_PRACTICE_FREE_LIMIT - freePlaysUsed).coerceAtLeast(0)

                        // Missing profile values fall back to fixed display defaults, including a
                        // balance of 10. onPlayRoom goes through onRoomSelected, which may refuse
                        // and stay on HOME; onJoinWithCode hands the code and password to
                        // JoinRoomAction in a coroutine.
                        HomeScreen(
                            name = user?.fullName?.takeIf { it.isNotEmpty() } ?: "Alex Hunter",
                            avatarUrl = user?.avatarUrl ?: "",
                            gender = user?.gender ?: "Male",
                            coinBalance = user?.wallet?.totalBalance ?: 10L,
                            freePlaysLeft = freePlaysLeft,
                            userUid = user?.uid ?: "",
                            availableRooms = availableRooms,
                            completedRooms = completedRooms,
                            onPlayRoom = { roomName, roomId, category, roomType, entryFee ->
                                onRoomSelected(this@MainActivity, selectedRoomIdState, selectedRoomTypeState, selectedRoomNameState, selectedCategoryState, selectedEntryFeeState, liveRooms, selectedTotalQuestionsState, selectedTimePerQuestionState, currentUserState, currentScreenState, roomId, roomType, roomName, category, entryFee)
                            },
                            onJoinWithCode = { roomCode, password ->
                                onRoomCodeEntered(scope, this@MainActivity, currentUserState, selectedRoomIdState, selectedRoomTypeState, selectedRoomNameState, selectedCategoryState, selectedEntryFeeState, selectedTotalQuestionsState, selectedTimePerQuestionState, currentScreenState, roomCode, password)
                            },
                            onWalletClick = { currentScreen = ScreenState.WALLET },
                            onCreateQuizClick = { currentScreen = ScreenState.CREATE_QUIZ },
                            onProfileClick = { currentScreen = ScreenState.PROFILE }
                        )

                        // Drawn on HOME only, over the home screen, and only while both the flag
                        // and the candidate room are set.
                        if (showReconnectDialog && reconnectCandidateRoom != null) {
                            // The !! is covered by the null check just above, which reads the same
                            // state in the same composition.
                            val stuckRoom = reconnectCandidateRoom!!
                            val entryFee = stuckRoom.entryFee
                            // Integer math rounds the deduction down. A fee of 25 gives 25*10/100
                            // = 2 and a refund of 23; a fee of 9 gives a deduction of 0 and a full
                            // refund. The same figure appears in the message and is passed to
                            // ExitRoomAction.
                            val refundAmount = (entryFee - (entryFee * 10 / 100)).coerceAtLeast(0L) // 10% deduction

                            // Tapping outside, rejoining and exiting all clear the flag and the
                            // candidate. Tapping outside and exiting also put the room on the
                            // dismissed list.
                            AlertDialog(
                                onDismissRequest = {
                                    onReconnectDismiss(dismissedReconnectRooms, stuckRoom, showReconnectDialogState, reconnectCandidateRoomState)
                                },
                                confirmButton = {
                                    ReconnectRejoinButton(stuckRoom, scope, this@MainActivity, showReconnectDialogState, selectedRoomIdState, selectedRoomTypeState, selectedRoomNameState, selectedCategoryState, selectedEntryFeeState, selectedTotalQuestionsState, selectedTimePerQuestionState, activeQuestions, currentScreenState, reconnectCandidateRoomState)
                                },
                                dismissButton = {
                                    ReconnectExitButton(stuckRoom, scope, this@MainActivity, refundAmount, dismissedReconnectRooms, showReconnectDialogState, currentUserState, reconnectCandidateRoomState)
                                },
                                title = { Text("Resume Match?", color = Color.White, fontWeight = FontWeight.Black) },
                                text = {
                                    ReconnectMessage(stuckRoom, refundAmount)
                                },
                                containerColor = CardBackground
                            )
                        }
                    }

                    ScreenState.CREATE_QUIZ -> {
                        // Purchased coins are passed separately from the total balance. The
                        // fallbacks of 10 and 0 apply only when the profile or wallet is missing.
                        val walletTotal = user?.wallet?.totalBalance ?: 10L
                        val walletPurchased = user?.wallet?.purchasedCoins ?: 0L

                        // The screen reports sets, and each set counts as five questions, so 3
                        // sets are passed as 15 total questions. Creation then runs in a coroutine
                        // through onCreateRoom.
                        CreateQuizScreen(
                            coinBalance = walletTotal,
                            purchasedCoins = walletPurchased,
                            onCreateRoom = { title, entryFee, players, sets, timeSec, isPrivate, password ->
                                onCreateRoom(scope, this@MainActivity, currentUserState, selectedRoomIdState, selectedRoomTypeState, selectedRoomNameState, selectedCategoryState, selectedEntryFeeState, selectedTotalQuestionsState, selectedTimePerQuestionState, currentScreenState, title, entryFee, players, sets * 5, timeSec, isPrivate, password)
                            },
                            onBackClick = { currentScreen = ScreenState.HOME },
                            onHomeClick = { currentScreen = ScreenState.HOME },
                            onWalletClick = { currentScreen = ScreenState.WALLET },
                            onProfileClick = { currentScreen = ScreenState.PROFILE }
                        )
                    }

                    ScreenState.ROOM_DETAILS -> {
                        // The blank check keeps isHost false when there is no user; without it, a
                        // missing room and a missing user would compare null == null and give
                        // true.
                        val isHost = selectedRoom?.hostUid == user?.uid && !user?.uid.isNullOrBlank()
                        // Each room value prefers the live room and falls back to the stored
                        // selection, or to fixed defaults such as 50 players. Practice mode is
                        // decided by a fee of zero.
                        RoomDetailsScreen(
                            roomId = selectedRoomId,
                            roomTitle = selectedRoom?.title ?: selectedRoomName,
                            category = selectedRoom?.category ?: selectedCategory,
                            entryFee = selectedRoom?.entryFee ?: selectedEntryFee,
                            maxPlayers = selectedRoom?.maxPlayers ?: 50,
                            currentPlayers = selectedRoom?.joinedPlayersCount ?: 0,
                            isPractice = (selectedRoom?.entryFee ?: selectedEntryFee) == 0L,
                            isHostOfRoom = isHost,
                            hostName = selectedRoom?.hostName ?: "Quiz Master",
                            isPrivate = selectedRoom?.isPrivate ?: false,
                            privatePassword = selectedRoom?.password ?: "",
                            totalQuestions = selectedRoom?.totalQuestions ?: selectedTotalQuestions,
                            timePerQuestion = selectedRoom?.timePerQuestion ?: selectedTimePerQuestion,
                            onBackClick = { currentScreen = ScreenState.HOME },
                            onShareClick = {
                                shareRoom(this@MainActivity, selectedRoom, selectedRoomIdState, selectedRoomNameState)
                            },
                            onJoinRoom = {
                                scope.launch {
                                    // isHost and selectedRoom are the values captured when this
                                    // branch last composed, not values re-read at click time.
                                    joinRoomAndLoadQuestions(isHost, selectedRoom, this@MainActivity, currentScreenState, selectedEntryFeeState, currentUserState, selectedRoomIdState, currentQuestionIdx, userFinalScore, selectedRoomTypeState, selectedRoomNameState, selectedCategoryState, selectedTotalQuestionsState, activeQuestions)
                                }
                            }
                        )
                    }

                    ScreenState.WAITING_LOBBY -> {
                        // Uses the same host test as the details screen, recomputed for this
                        // branch.
                        val isHost = selectedRoom?.hostUid == user?.uid && !user?.uid.isNullOrBlank()
                        // The lobby gets the live player feed for the selected id. Its back and
                        // cancel callbacks route players through leaveLobbyFlow, while the host's
                        // cancel disbands the room.
                        WaitingLobbyScreen(
                            roomId = selectedRoomId,
                            roomData = selectedRoom,
                            joinedPlayers = joinedPlayers,
                            userUid = user?.uid ?: "",
                            coinBalance = user?.wallet?.totalBalance ?: 10L,
                            isHostOfRoom = isHost,
                            onStartQuiz = {
                                scope.launch {
                                    // startRoomQuiz suspends until its repository calls return, so
                                    // a player reaches the countdown only after the room status
                                    // update and any practice count have finished.
                                    startRoomQuiz(isHost, currentScreenState, selectedRoomIdState, selectedEntryFeeState, currentUserState)
                                    // The host is sent home by startRoomQuiz; players go on to the countdown
                                    if (!isHost) {
                                        currentScreen = ScreenState.QUIZ_STARTING
                                    }
                                }
                            },
                            onShareClick = {
                                shareRoom(this@MainActivity, selectedRoom, selectedRoomIdState, selectedRoomNameState)
                            },
                            onBackClick = {
                                scope.launch {
                                    // For the host, back only returns home. A player is refunded
                                    // and removed from the lobby first.
                                    leaveLobbyFlow(isHost, selectedRoom, this@MainActivity, selectedEntryFeeState, currentUserState, selectedRoomIdState, currentScreenState)
                                }
                            },
                            onWalletClick = {
                                scope.launch {
                                    // The profile is reloaded before the wallet opens so the
                                    // balance shown is current; the screen switches only after the
                                    // reload returns.
                                    refreshCurrentUser(this@MainActivity, currentUserState)
                                    currentScreen = ScreenState.WALLET
                                }
                            },
                            onCancelRoom = {
                                scope.launch {
                                    if (isHost) {
                                        // Only the host disbands; a player's cancel is handled the
                                        // same way as pressing back.
                                        disbandRoomFlow(this@MainActivity, selectedRoomIdState, currentUserState, currentScreenState)
                                    } else {
                                        leaveLobbyFlow(isHost, selectedRoom, this@MainActivity, selectedEntryFeeState, currentUserState, selectedRoomIdState, currentScreenState)
                                    }
                                }
                            }
                        )
                    }

                    ScreenState.QUIZ_STARTING -> {
                        // The question index and list are not reset here, so QUESTION shows
                        // whatever currentQuestionIdx and activeQuestions already hold.
                        QuizStartingScreen(
                            roomId = selectedRoomId,
                            onCountdownFinished = { showQuestionScreen(currentScreenState) }
                        )
                    }

                    ScreenState.QUESTION -> {
                        val questionIdx = currentQuestionIdx.intValue
                        val totalQuestions = activeQuestions.value.size
                        
                        // Guards both an empty list and an out-of-range index, so with no loaded
                        // questions the screen gets a null question instead of an exception.
                        val currentQ = if (activeQuestions.value.isNotEmpty() && questionIdx >= 0 && questionIdx < totalQuestions) {
                            activeQuestions.value[questionIdx]
                        } else null

                        // The index shown is one-based, so idx 0 shows as 1. When no questions are
                        // loaded, the total falls back to the room's count and then to the
                        // selected count.
                        QuestionScreen(
                            roomId = selectedRoomId,
                            question = currentQ,
                            questionIndex = questionIdx + 1,
                            totalQuestions = if (totalQuestions > 0) totalQuestions else (selectedRoom?.totalQuestions ?: selectedTotalQuestions),
                            timePerQuestion = selectedRoom?.timePerQuestion ?: selectedTimePerQuestion,
                            onOptionSelected = { idx, elapsedMs ->
                                submitAnswer(currentQ, scope, selectedOptionIdx, userFinalScore, currentUserState, selectedRoomIdState, currentScreenState, idx, elapsedMs)
                            }
                        )
                    }

                    ScreenState.RESULT_SUBMITTED -> {
                        val questionIdx = currentQuestionIdx.intValue
                        val totalQuestions = activeQuestions.value.size
                        // Uses the same bounds guard as QUESTION, so the result screen also gets
                        // null rather than an exception.
                        val currentQ = if (activeQuestions.value.isNotEmpty() && questionIdx >= 0 && questionIdx < totalQuestions) {
                            activeQuestions.value[questionIdx]
                        } else null

                        // roomName receives the room id. The callback captures questionIdx and
                        // totalQuestions as they were read in this composition, and
                        // advanceOrFinishQuiz uses them to choose between the next question and
                        // the end of the quiz.
                        ResultSubmittedScreen(
                            roomName = selectedRoomId,
                            question = currentQ,
                            selectedOption = selectedOptionIdx.intValue,
                            questionIndex = questionIdx + 1,
                            totalQuestions = if (totalQuestions > 0) totalQuestions else (selectedRoom?.totalQuestions ?: selectedTotalQuestions),
                            onAutoAdvance = {
                                advanceOrFinishQuiz(questionIdx, totalQuestions, selectedRoom, scope, currentQuestionIdx, currentScreenState, joinedPlayersState, currentUserState, userFinalScore, leaderboardPlayers, calculatedWinners, selectedRoomIdState)
                            }
                        )
                    }

                    ScreenState.LIVE_STATS -> {
                        // The total falls back to 5 when no questions were loaded. The player list
                        // prefers the final list saved at quiz end over the live joined feed.
                        LiveStatsScreen(
                            roomName = selectedRoomId,
                            currentScore = userFinalScore.intValue,
                            totalQuestions = if (activeQuestions.value.isNotEmpty()) activeQuestions.value.size else 5,
                            players = if (leaderboardPlayers.value.isNotEmpty()) leaderboardPlayers.value else joinedPlayers,
                            onAutoAdvance = {
                                currentScreen = ScreenState.LEADERBOARD
                            }
                        )
                    }

                    ScreenState.LEADERBOARD -> {
                        // Takes players from three sources in order: the list saved when the quiz
                        // ended; otherwise the live joined players with this user's score replaced
                        // by the local score; otherwise a one-entry list for this user, so the
                        // board always has at least one row.
                        val previewPlayers = if (leaderboardPlayers.value.isNotEmpty()) {
                            leaderboardPlayers.value
                        } else if (joinedPlayers.isNotEmpty()) {
                            joinedPlayers.map {
                                if (it.uid == user?.uid) it.copy(score = userFinalScore.intValue) else it
                            }
                        } else {
                            listOf(
                                PlayerInRoom(
                                    uid = user?.uid ?: "user_1",
                                    name = user?.fullName?.takeIf { it.isNotBlank() } ?: "You",
                                    avatarUrl = user?.avatarUrl ?: "",
                                    isMale = user?.gender.equals("Male", ignoreCase = true),
                                    score = userFinalScore.intValue,
                                    joinedAt = 15000L
                                )
                            )
                        }

                        LeaderboardScreen(
                            roomId = selectedRoomId,
                            players = previewPlayers,
                            currentUid = user?.uid ?: "",
                            currentUserScore = userFinalScore.intValue,
                            userRepo = userRepo,
                            onViewWinnerClicked = {
                                currentScreen = ScreenState.WINNER_CELEBRATION
                            },
                            onBackClicked = {
                                currentScreen = ScreenState.HOME
                            }
                        )
                    }

                    ScreenState.WINNER_CELEBRATION -> {
                        // The first calculated winner is shown. With no winners, the current
                        // user's name and gender are used instead.
                        val winnerInfo = calculatedWinners.value.firstOrNull()
                        val winnerName = winnerInfo?.name ?: user?.fullName?.takeIf { it.isNotEmpty() } ?: "Winner"
                        val winnerMale = if (winnerInfo != null) {
                            // Gender and avatar come from the joined player with the winner's uid;
                            // gender defaults to male when that player is not in the feed.
                            joinedPlayers.find { it.uid == winnerInfo.uid }?.isMale ?: true
                        } else {
                            user?.gender.equals("Male", ignoreCase = true)
                        }
                        val winnerAvatar = if (winnerInfo != null) {
                            joinedPlayers.find { it.uid == winnerInfo.uid }?.avatarUrl ?: user?.avatarUrl ?: ""
                        } else {
                            user?.avatarUrl ?: ""
                        }
                        
                        // The prize is a fixed string, shown only for a paid room the user won. A
                        // free room or a loss shows 0.
                        val isWinnerUser = calculatedWinners.value.any { it.uid == user?.uid }
                        val winningAmt = if (selectedEntryFee > 0 && isWinnerUser) {
                            "300"
                        } else {
                            "0"
                        }

                        WinnerCelebrationScreen(
                            winnerName = winnerName,
                            isWinnerMale = winnerMale,
                            avatarUrl = winnerAvatar,
                            prizeCoins = winningAmt,
                            isFreePlay = selectedEntryFee == 0L,
                            rank = userFinalScore.intValue,
                            onBackHomeClick = {
                                finishWinnerCelebration(selectedEntryFeeState, isWinnerUser, currentScreenState)
                            }
                        )
                    }

                    ScreenState.COINS_CREDITED -> {
                        // The credited amount is the same fixed string as the celebration screen's
                        // prize.
                        CoinsCreditedScreen(
                            creditedAmount = "300",
                            onContinueClicked = { currentScreen = ScreenState.HOME }
                        )
                    }

                    ScreenState.WALLET -> {
                        // A default UserWallet is shown when the profile has none, and the phone
                        // falls back to the number typed at login.
                        val wallet = user?.wallet ?: UserWallet()
                        val phoneNumber = user?.phoneNumber ?: mobileNumber

                        WalletScreen(
                            wallet = wallet,
                            phoneNumber = phoneNumber,
                            onRedeem = { amount, provider ->
                                scope.launch {
                                    // The screen's second argument is passed as submitClaim's
                                    // phone and the first as the amount; the repository's message
                                    // is then shown as a toast.
                                    submitClaim(provider, amount, currentUserState)
                                }
                            },
                            onBuyCoins = { provider, amount ->
                                scope.launch {
                                    // Passed in the extension's order: amount first, then provider
                                    // as the price parameter. A toast appears only when the
                                    // purchase returns true.
                                    purchaseCoins(amount, provider, currentUserState)
                                }
                            },
                            onTransactionsClick = { currentScreen = ScreenState.TRANSACTIONS },
                            onClaimsClick = { currentScreen = ScreenState.CLAIM_REQUESTS },
                            onHomeClick = { currentScreen = ScreenState.HOME },
                            onCreateQuizClick = { currentScreen = ScreenState.CREATE_QUIZ },
                            onProfileClick = { currentScreen = ScreenState.PROFILE }
                        )
                    }

                    ScreenState.TRANSACTIONS -> {
                        TransactionsScreen(
                            transactions = transactions,
                            onBackClick = { currentScreen = ScreenState.WALLET }
                        )
                    }

                    ScreenState.CLAIM_REQUESTS -> {
                        // lockedWinnings is 0 without a wallet, and the freeze request callback
                        // only returns to the wallet.
                        ClaimRequestsScreen(
                            claimRequests = claimRequests,
                            lockedWinnings = user?.wallet?.lockedWinningCoins ?: 0L,
                            onBackClick = { currentScreen = ScreenState.WALLET },
                            onSubmitFreezeRequest = { currentScreen = ScreenState.WALLET }
                        )
                    }

                    ScreenState.PROFILE -> {
                        // Missing profile fields fall back to fixed display defaults. Stats
                        // default to zero, and both logout paths clear the session through
                        // userRepo.
                        ProfileScreen(
                            displayName = user?.fullName?.takeIf { it.isNotEmpty() } ?: "Alex Hunter",
                            username = user?.username?.takeIf { it.isNotEmpty() } ?: "alex_hunter",
                            phoneNumber = user?.phoneNumber ?: mobileNumber,
                            avatarUrl = user?.avatarUrl ?: "",
                            gender = user?.gender ?: "Male",
                            quizzesPlayed = user?.stats?.quizzesPlayed ?: 0L,
                            quizzesWon = user?.stats?.quizzesWon ?: 0L,
                            winRate = user?.stats?.winRate ?: 0.0,
                            onMyStatsClick = { openMyStats(currentScreenState) },
                            onQuizHistoryClick = { openQuizHistory(currentScreenState) },
                            onWalletClick = { openWalletFromProfile(currentScreenState) },
                            onClaimsClick = { openClaimRequests(currentScreenState) },
                            onHomeClick = { currentScreen = ScreenState.HOME },
                            onCreateQuizClick = { openCreateQuiz(currentScreenState) },
                            onSettingsClick = { openSettings(currentScreenState) },
                            onEditProfileClick = { openProfileSetup(currentScreenState) },
                            onLogout = {
                                // Clear the session and send the user back to sign-in
                                logoutFromProfile(currentScreenState, currentUserState)
                            }
                        )
                    }

                    ScreenState.MY_STATS -> {
                        MyStatsScreen(
                            username = user?.fullName ?: "Alex Hunter",
                            stats = user?.stats ?: UserStats(),
                            onBackClick = { currentScreen = ScreenState.PROFILE }
                        )
                    }

                    ScreenState.QUIZ_HISTORY -> {
                        // Quiz history is drawn from the same transaction feed as the transactions
                        // screen.
                        QuizHistoryScreen(
                            transactions = transactions,
                            onBackClick = { currentScreen = ScreenState.PROFILE }
                        )
                    }

                    ScreenState.SETTINGS -> {
                        // Back returns to PROFILE, and logout runs the same steps as the profile
                        // screen's logout.
                        SettingsScreen(
                            onBackClicked = { openProfileFromSettings(currentScreenState) },
                            onLogoutClicked = {
                                // Clear the session and send the user back to sign-in
                                logoutFromSettings(currentScreenState, currentUserState)
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Picks the first screen after the splash. A cached profile counts as ready when it is flagged
     * complete or has both a full name and a username. For example, a cache with a name and
     * username but the flag false still goes to HOME, and the copy put into state has the flag set
     * true. Logged in with an incomplete cache goes to PROFILE_SETUP; not logged in, or no cache,
     * goes to LOGIN.
     */
    fun checkExistingSession(
        activity: MainActivity,
        currentUser: androidx.compose.runtime.MutableState<UserProfile?>,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>
    ) {
        val cached = activity.userRepo.getCachedUserProfile()
        val isRegisteredMarked = cached?.isProfileCompleted == true
        val hasActualData = !cached?.fullName.isNullOrBlank() && !cached?.username.isNullOrBlank()
        val isProfileReady = isRegisteredMarked || hasActualData

        if (activity.userRepo.isUserLoggedIn() && cached != null && isProfileReady) {
            currentUser.value = cached.copy(isProfileCompleted = true)
            currentScreen.value = ScreenState.HOME
        } else if (activity.userRepo.isUserLoggedIn() && cached != null) {
            currentUser.value = cached
            currentScreen.value = ScreenState.PROFILE_SETUP
        } else {
            currentScreen.value = ScreenState.LOGIN
        }
    }

    /**
     * Only stores the number and shows OTP; nothing is sent from this method.
     */
    fun onOtpRequested(
        mobileNumber: androidx.compose.runtime.MutableState<String>,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>,
        enteredMobile: String
    ) {
        mobileNumber.value = enteredMobile
        currentScreen.value = ScreenState.OTP
    }

    /**
     * Launches registerUser in the given scope and returns at once, so the screen change comes
     * later from registerUser.
     */
    fun startOtpRequest(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        activity: MainActivity,
        mobileNumber: androidx.compose.runtime.MutableState<String>,
        currentUser: androidx.compose.runtime.MutableState<UserProfile?>,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>
    ) {
        coroutineScope.launch {
            activity.registerUser(mobileNumber, currentUser, currentScreen)
        }
    }

    /**
     * Assigns PROFILE and nothing else.
     */
    fun navigateToProfile(
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>
    ) {
        currentScreen.value = ScreenState.PROFILE
    }

    /**
     * Applies the profile locally first and syncs it in the background. The state, the stored
     * session and the screen change at once and the toast shows; only then is
     * updateUserProfileAndAvatar launched. Nothing here reverts the local profile if that launched
     * update fails.
     */
    fun saveProfile(
        activity: MainActivity,
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        mobileNumber: androidx.compose.runtime.MutableState<String>,
        currentUser: androidx.compose.runtime.MutableState<UserProfile?>,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>,
        fullName: String,
        username: String,
        gender: String,
        dob: String,
        avatarUrl: String,
        avatarIndex: Int
    ) {
        // Falls back to the stored profile's number when no number was entered
        val cleanPhone = mobileNumber.value.trim().replace("+91", "").replace(" ", "").ifEmpty {
            // Both sources are normalised the same way: the literal "+91" and every space are
            // removed, so " +91 12 34" becomes "1234".
            currentUser.value?.phoneNumber?.trim()?.replace("+91", "")?.replace(" ", "") ?: ""
        }
        // An existing non-empty uid is kept. Without one, the uid is built from the phone, so
        // phone "1234" gives "user_1234".
        val finalUid = currentUser.value?.uid?.takeIf { it.isNotEmpty() } ?: ("user_" + cleanPhone)

        // Starts from the current profile, or from a default UserProfile when there is none, so
        // fields not listed here keep their values; isProfileCompleted is always set to true.
        val updatedProfile = (currentUser.value ?: UserProfile()).copy(
            uid = finalUid,
            phoneNumber = cleanPhone,
            fullName = fullName,
            username = username,
            gender = gender,
            dob = dob,
            avatarUrl = avatarUrl,
            selectedAvatarIndex = avatarIndex,
            isProfileCompleted = true
        )

        currentUser.value = updatedProfile
        // The session is saved before the screen changes, so the cache already holds the completed
        // profile when checkExistingSession reads it on a later start.
        activity.userRepo.saveSession(updatedProfile)
        currentScreen.value = ScreenState.PROFILE
        android.widget.Toast.makeText(activity, "Profile Saved!", android.widget.Toast.LENGTH_SHORT).show()

        coroutineScope.launch {
            activity.updateUserProfileAndAvatar(finalUid, fullName, username, gender, dob, avatarUrl, avatarIndex)
        }
    }

    // Click and navigation handlers that the screens pass to the composables,
    // and the quiz scoring and result handling.
    // Return to home handler
    private fun returnHome(currentScreen: MutableState<ScreenState>) {
        // Assigns HOME and nothing else.
        currentScreen.value = ScreenState.HOME
    }

    /**
     * For the host of a known room, marks the room ACTIVE and opens the first question only if
     * that update succeeds; otherwise it shows the error in a toast. In every other case it starts
     * the repository's quiz emulation. That emulation's onQuizStarted callback stores the
     * questions, takes the category from the first question (General Knowledge for an empty list),
     * resets the index and score to 0, and opens QUESTION.
     */
    private fun startRoomQuizAsHost(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        isHostOfSelectedRoom: Boolean,
        activeRoom: QuizRoom?,
        currentScreen: MutableState<ScreenState>,
        selectedEntryFee: MutableState<Long>,
        currentUser: MutableState<UserProfile?>,
        selectedRoomId: MutableState<String>,
        currentQuestionIdx: MutableIntState,
        currentUserScore: MutableIntState,
        selectedRoomType: MutableState<String>,
        selectedRoomName: MutableState<String>,
        selectedCategory: MutableState<String>,
        selectedTotalQuestions: MutableIntState,
        activeQuestions: MutableState<List<Question>>
    ) {
        coroutineScope.launch {
            val roomId = selectedRoomId.value
            if (isHostOfSelectedRoom && activeRoom != null) {
                // runCatching turns a failed status update into the toast below instead of an
                // exception in the coroutine.
                val result = runCatching { quizRoomRepo.updateRoomStatus(roomId, "ACTIVE") }
                result.onSuccess {
                    currentScreen.value = ScreenState.QUESTION
                }.onFailure { ex ->
                    Toast.makeText(this@MainActivity, "Failed to start quiz: ${ex.message}", Toast.LENGTH_SHORT).show()
                }
            } else {
                quizRoomRepo.startQuizEmulation(
                    onJoinedPlayersChange = { },
                    onQuizStarted = { qList ->
                        activeQuestions.value = qList
                        selectedCategory.value = qList.firstOrNull()?.category ?: "General Knowledge"
                        selectedTotalQuestions.value = qList.size
                        currentQuestionIdx.value = 0
                        currentUserScore.value = 0
                        currentScreen.value = ScreenState.QUESTION
                    }
                )
            }
        }
    }

    /**
     * Member variant without an activity parameter. The room and lobby screens call the companion
     * shareRoom. An unknown room is shared as not private, with the selected name and no password.
     */
    private fun shareRoom(
        activeRoom: QuizRoom?,
        selectedRoomId: MutableState<String>,
        selectedRoomName: MutableState<String>
    ) {
        val roomId = selectedRoomId.value
        shareRoomInvite(
            context = this@MainActivity,
            roomId = roomId,
            title = activeRoom?.title ?: selectedRoomName.value,
            isPrivate = activeRoom?.isPrivate == true,
            password = activeRoom?.password ?: ""
        )
    }

    /**
     * Hosts go straight to the lobby. For a listed room, a player is added to the lobby first. On
     * success, a paid room is debited the selected fee, an entry of minus that fee is recorded,
     * and the lobby opens. If joining fails, a paid room whose winners are not yet rewarded is
     * still debited, recorded and opened; any other failure is shown in a toast. With no room
     * object, the lobby opens without joining.
     */
    private fun joinRoomFromDetails(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        isHostOfSelectedRoom: Boolean,
        activeRoom: QuizRoom?,
        selectedEntryFee: MutableState<Long>,
        currentUser: MutableState<UserProfile?>,
        selectedRoomId: MutableState<String>,
        currentScreen: MutableState<ScreenState>
    ) {
        coroutineScope.launch {
            val roomId = selectedRoomId.value

            if (isHostOfSelectedRoom) {
                currentScreen.value = ScreenState.WAITING_LOBBY
            } else {
                if (activeRoom != null) {
                    val currentScore = 0
                    // The lobby entry carries the uid, the full name and a starting score of 0;
                    // missing profile fields become empty strings.
                    runCatching { quizRoomRepo.joinRoomLobby(roomId, PlayerInRoom(uid = currentUser.value?.uid ?: "", name = currentUser.value?.fullName ?: "", score = currentScore)) }.onSuccess {
                        if (activeRoom.entryFee > 0) {
                            userRepo.debitForPaidRoom(currentUser.value?.uid ?: "", roomId, selectedEntryFee.value)
                        }

                        userRepo.appendTransactionHistory(
                            title = "${activeRoom.title} - Room Entry Joining",
                            amount = -selectedEntryFee.value,
                            category = "game",
                            status = "completed"
                        )
                        currentScreen.value = ScreenState.WAITING_LOBBY
                    }.onFailure { ex ->
                        if (activeRoom.entryFee > 0 && !activeRoom.winnersRewarded) {
                            userRepo.debitForPaidRoom(currentUser.value?.uid ?: "", roomId, selectedEntryFee.value)
                            userRepo.appendTransactionHistory(
                                title = "${activeRoom.title} - Room Entry Joining",
                                amount = -selectedEntryFee.value,
                                category = "game",
                                status = "completed"
                            )
                            currentScreen.value = ScreenState.WAITING_LOBBY
                        } else {
                            Toast.makeText(this@MainActivity, "Room joined failed: ${ex.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    currentScreen.value = ScreenState.WAITING_LOBBY
                }
            }
        }
    }

    /**
     * Leaves the lobby in the background and goes home only if that call succeeds. A failure
     * leaves the screen as it is and shows no message.
     */
    private fun leaveRoomFromDetails(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        selectedRoomId: MutableState<String>,
        currentUser: MutableState<UserProfile?>,
        currentScreen: MutableState<ScreenState>
    ) {
        coroutineScope.launch {
            val roomId = selectedRoomId.value
            runCatching { quizRoomRepo.leaveRoomLobby(roomId, currentUser.value?.uid ?: "") }.onSuccess {
                currentScreen.value = ScreenState.HOME
            }
        }
    }

    /**
     * Launches the refund and its history entry, then shows the toast and goes home without
     * waiting for them. Both the refund and the history amount are the fixed 150.
     */
    private fun roomCancelledByHost(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        currentUser: MutableState<UserProfile?>,
        currentScreen: MutableState<ScreenState>
    ) {
        coroutineScope.launch {
            userRepo.refundEntryFee(currentUser.value?.uid ?: "", "CANCELLED", 150L)
            userRepo.appendTransactionHistory(
                title = "Refund from Cancelled Room",
                amount = 150L,
                category = "refund",
                status = "completed"
            )
        }
        Toast.makeText(this@MainActivity, "Room was cancelled by the host. Your entry fee has been refunded.", Toast.LENGTH_LONG).show()
        currentScreen.value = ScreenState.HOME
    }

    /**
     * Switches to the countdown at once for everyone. The host's ACTIVE update runs in the
     * background and may finish after the screen has changed.
     */
    private fun startQuizCountdown(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        isHostOfSelectedRoom: Boolean,
        currentScreen: MutableState<ScreenState>,
        selectedRoomId: MutableState<String>,
        selectedEntryFee: MutableState<Long>,
        currentUser: MutableState<UserProfile?>
    ) {
        coroutineScope.launch {
            val roomId = selectedRoomId.value

            if (isHostOfSelectedRoom) {
                quizRoomRepo.updateRoomStatus(roomId, "ACTIVE")
            }
        }

        currentScreen.value = ScreenState.QUIZ_STARTING
    }

    /**
     * Called when the countdown ends; it leaves the index and questions as they are.
     */
    private fun showQuestionScreen(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.QUESTION
    }

    /**
     * Scores the answer locally and moves on without waiting for the server. The chosen option is
     * stored for the result screen. A correct answer adds 10, so 3 correct out of 5 gives 30, and
     * a null question counts as wrong. RESULT_SUBMITTED shows at once while the answer is sent in
     * a coroutine.
     */
    private fun submitAnswer(
        currentQ: Question?,
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        userSelectedOptionIdx: MutableIntState,
        currentUserScore: MutableIntState,
        currentUser: MutableState<UserProfile?>,
        selectedRoomId: MutableState<String>,
        currentScreen: MutableState<ScreenState>,
        selectedIdx: Int,
        timeMs: Long
    ) {

        userSelectedOptionIdx.intValue = selectedIdx
        val isCorrect = currentQ != null && currentQ.correctOptionIndex == selectedIdx
        if (isCorrect) {
            currentUserScore.intValue += 10
        }

        // Record the answer for this room in the background
        coroutineScope.launch {
            // With four arguments, this call resolves to the suspend extension submitAnswer
            // further down, not to this method.
            submitAnswer(currentUser, isCorrect, timeMs, selectedRoomId)
        }

        currentScreen.value = ScreenState.RESULT_SUBMITTED
    }

    /**
     * Moves to the next question while one remains, otherwise ends the quiz. With 5 questions, idx
     * 3 moves to idx 4 on QUESTION and idx 4 ends the quiz. With no questions (total 0), the first
     * call ends it as well.
     */
    private fun advanceOrFinishQuiz(
        idx: Int,
        total: Int,
        activeRoom: QuizRoom?,
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        currentQuestionIdx: MutableIntState,
        currentScreen: MutableState<ScreenState>,
        joinedPlayersList: State<List<PlayerInRoom>>,
        currentUser: MutableState<UserProfile?>,
        currentUserScore: MutableIntState,
        lastQuizPlayers: MutableState<List<PlayerInRoom>>,
        calculatedWinners: MutableState<List<RoomWinner>>,
        selectedRoomId: MutableState<String>
    ) {
        if (idx + 1 < total) {
            currentQuestionIdx.intValue = idx + 1
            currentScreen.value = ScreenState.QUESTION
        } else {
            // Quiz finished! Calculate players, rankings, and winners.
            val joinedPlayers = joinedPlayersList.value
            // Reads the latest joined-players value and gives this user's entry the locally
            // counted score. If the feed is empty, a one-entry list for this user is built so
            // winners can still be computed.
            val currentPlayers = if (joinedPlayers.isNotEmpty()) {
                joinedPlayers.map { player ->
                    if (player.uid == currentUser.value?.uid) {
                        player.copy(score = currentUserScore.intValue)
                    } else {
                        player
                    }
                }
            } else {
                listOf(
                    PlayerInRoom(
                        uid = currentUser.value?.uid ?: "user_1",
                        name = currentUser.value?.fullName?.takeIf { it.isNotBlank() } ?: "You",
                        avatarUrl = currentUser.value?.avatarUrl ?: "",
                        isMale = currentUser.value?.gender.equals("Male", ignoreCase = true),
                        score = currentUserScore.intValue,
                        responseTimeMs = 15000L
                    )
                )
            }
            // Store final players
            lastQuizPlayers.value = currentPlayers

            // Calculate winners from the final scores
            val calculated = quizRoomRepo.calculateWinners(currentPlayers, activeRoom?.maxPlayers ?: 50)
            // maxPlayers defaults to 50 when the room is not in the feed. The winners state is set
            // before the coroutine starts, so completeRoom reads this list when it runs.
            calculatedWinners.value = calculated

            // Save the winners for the room in the background
            coroutineScope.launch {
                completeRoom(selectedRoomId, calculatedWinners)
            }

            // LIVE_STATS shows immediately, while the room result is saved in the background.
            currentScreen.value = ScreenState.LIVE_STATS
        }
    }

    /**
     * This and the next two helpers each assign one fixed screen.
     */
    private fun showLeaderboard(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.LEADERBOARD
    }

    private fun closeLiveStats(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.HOME
    }

    private fun showWinnerCelebration(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.WINNER_CELEBRATION
    }

    /**
     * A paid room won by this user leads to the coins credited screen; a free room or a loss
     * returns home.
     */
    private fun finishWinnerCelebration(
        selectedEntryFee: MutableState<Long>,
        isCurrentWinner: Boolean,
        currentScreen: MutableState<ScreenState>
    ) {

        if (selectedEntryFee.value > 0 && isCurrentWinner) {
            // Route immediately to Coins Credited
            currentScreen.value = ScreenState.COINS_CREDITED
        } else {
            currentScreen.value = ScreenState.HOME
        }
    }

    /**
     * Assigns WALLET and nothing else.
     */
    private fun openWalletFromCoins(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.WALLET
    }

    /**
     * Records two history entries in one coroutine: the price as a negative amount, then the coins
     * as a positive credit. "Rs " and commas are removed from the price before toLong, so "Rs
     * 1,200" gives -1200. Any other leftover text, such as a decimal point, makes toLong throw
     * NumberFormatException before either entry is written.
     */
    private fun purchaseCoins(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        currentUser: MutableState<UserProfile?>,
        amount: Long,
        priceNpr: String
    ) {
        coroutineScope.launch {
            // Record the purchase price
            userRepo.appendTransactionHistory(
                title = "Coins Purchase ($amount coins)",
                amount = -priceNpr.replace("Rs ", "").replace(",", "").toLong(),
                category = "coins_purchase",
                status = "completed"
            )

            // Log purchase
            userRepo.appendTransactionHistory(
                title = "Credit to KhelCoins",
                amount = amount,
                category = "coins_purchase",
                status = "completed"
            )

        }
    }

    /**
     * Records one pending history entry of minus the amount, with the phone number in its title;
     * nothing else is changed here.
     */
    private fun requestClaim(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        currentUser: MutableState<UserProfile?>,
        phoneNumber: String,
        amountNpr: Long
    ) {
        coroutineScope.launch {
            // Record the pending claim
            userRepo.appendTransactionHistory(
                title = "Claim Request ($phoneNumber)",
                amount = -amountNpr,
                category = "claim_request",
                status = "pending"
            )

        }
    }

    /**
     * This and the helpers down to openProfileSetup each assign one fixed screen and change no
     * other state.
     */
    private fun openTransactions(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.TRANSACTIONS
    }

    private fun openClaimRequests(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.CLAIM_REQUESTS
    }

    private fun closeTransactions(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.HOME
    }

    private fun openCreateQuiz(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.CREATE_QUIZ
    }

    private fun openProfile(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.PROFILE
    }

    private fun openWalletFromProfile(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.WALLET
    }

    private fun openWalletFromClaims(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.WALLET
    }

    private fun openWalletFromHistory(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.WALLET
    }

    private fun openMyStats(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.MY_STATS
    }

    private fun openQuizHistory(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.QUIZ_HISTORY
    }

    private fun openWalletFromStats(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.WALLET
    }

    private fun openClaimRequestsFromWallet(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.CLAIM_REQUESTS
    }

    private fun returnHomeFromClaims(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.HOME
    }

    private fun openCreateQuizFromHome(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.CREATE_QUIZ
    }

    private fun openSettings(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.SETTINGS
    }

    private fun openProfileSetup(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.PROFILE_SETUP
    }

    /**
     * Clears the stored session, then nulls the user and shows LOGIN. The null uid restarts the
     * profile effect keyed on user?.uid.
     */
    private fun logoutFromSettings(currentScreen: MutableState<ScreenState>, currentUser: MutableState<UserProfile?>) {
        userRepo.clearSession()
        currentUser.value = null
        currentScreen.value = ScreenState.LOGIN
    }

    private fun openProfileFromSettings(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.PROFILE
    }

    private fun openProfileFromEdit(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.PROFILE
    }

    private fun openProfileFromSetup(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.PROFILE
    }

    /**
     * Takes the same steps as logoutFromSettings, in the same order.
     */
    private fun logoutFromProfile(currentScreen: MutableState<ScreenState>, currentUser: MutableState<UserProfile?>) {
        userRepo.clearSession()
        currentUser.value = null
        currentScreen.value = ScreenState.LOGIN
    }

    /**
     * Passes the name and the current uid (null without a profile) to userRepo.isUsernameAvailable
     * and returns its answer.
     */
    private suspend fun MainActivity.checkUsernameAvailable(usernameToCheck: String, currentUser: MutableState<UserProfile?>): Boolean {
        val profile = currentUser.value
        return userRepo.isUsernameAvailable(usernameToCheck, profile?.uid)
    }

    /**
     * Reads the room id and winners when it runs and hands them, with userRepo, to
     * quizRoomRepo.completeRoom.
     */
    private suspend fun MainActivity.completeRoom(
        selectedRoomId: androidx.compose.runtime.MutableState<String>,
        calculatedWinners: androidx.compose.runtime.MutableState<List<com.fenvimex.khelomitra.data.model.RoomWinner>>,
    ) {
        quizRoomRepo.completeRoom(selectedRoomId.value, calculatedWinners.value, userRepo)
    }

    /**
     * Disbands through the repository with the reason HOST_DISBANDED. The profile reload, the
     * toast and the move home all wait until the disband call returns.
     */
    private suspend fun disbandRoomFlow(
        activity: MainActivity,
        selectedRoomId: MutableState<String>,
        currentUser: MutableState<UserProfile?>,
        currentScreen: MutableState<ScreenState>
    ) {
        activity.quizRoomRepo.disbandRoom(
            roomId = selectedRoomId.value,
            userRepo = activity.userRepo,
            reason = "HOST_DISBANDED"
        )
        currentUser.value = activity.userRepo.getCurrentUser()
        Toast.makeText(activity, "Room disbanded. 5 Creation Coins and all player fees refunded.", Toast.LENGTH_LONG).show()
        currentScreen.value = ScreenState.HOME
    }

    /**
     * A host only returns home. In a paid room, a player is refunded the fee minus 10 percent with
     * integer math: a fee of 150 keeps 15 and refunds 135, and a fee of 5 keeps 0 and refunds 5.
     * The profile is then reloaded and a toast shown. Only after that is the player removed from
     * the lobby and sent home. A free room skips straight to leaving.
     */
    private suspend fun leaveLobbyFlow(
        isHostOfSelectedRoom: Boolean,
        activeRoom: QuizRoom?,
        activity: MainActivity,
        selectedEntryFee: MutableState<Long>,
        currentUser: MutableState<UserProfile?>,
        selectedRoomId: MutableState<String>,
        currentScreen: MutableState<ScreenState>
    ){
                    if (isHostOfSelectedRoom) {
                        currentScreen.value = ScreenState.HOME
                    } else {
                        // The live room's fee takes priority over the stored selection.
                        val fee = activeRoom?.entryFee ?: selectedEntryFee.value
                        if (fee > 0) {
                            val cancellationFee = (fee * 10) / 100
                            val refundAmount = maxOf(0L, fee - cancellationFee)
                            activity.userRepo.refundEntryFee(
                                uid = currentUser.value?.uid ?: "",
                                roomId = selectedRoomId.value,
                                refundAmount = refundAmount,
                                isVoluntaryLeave = true
                            )
                            currentUser.value = activity.userRepo.getCurrentUser()
                            Toast.makeText(activity, "Left lobby. $refundAmount entry coins refunded (10% cancellation fee applied).", Toast.LENGTH_SHORT).show()
                        }
                        activity.quizRoomRepo.leaveRoomLobby(
                            roomId = selectedRoomId.value,
                            uid = currentUser.value?.uid ?: ""
                        )
                        currentScreen.value = ScreenState.HOME
                    }
    }

    /**
     * Buys through userRepo with the profile uid and the price string exactly as given. Only a
     * true result shows a toast, and the profile state is not reloaded here.
     */
    private suspend fun MainActivity.purchaseCoins(
        amount: Long,
        price: String,
        currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
    ) {
        val uid = currentUser.value?.uid ?: ""
        val success = userRepo.purchaseCoins(uid, amount, price)
        if (success) {
            android.widget.Toast.makeText(this, "$amount Coins added successfully!", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks candidates one at a time in list order, suspending on checkUserInRoom for each, and
     * stops at the first room the user is in. Because the calling effect restarts on any room, uid
     * or screen change, a slow check can be cancelled and started again.
     */
    private suspend fun reconnectCheckFlow(
        dismissedReconnectRooms: SnapshotStateList<String>,
        activity: MainActivity,
        currentUser: MutableState<UserProfile?>,
        currentScreen: MutableState<ScreenState>,
        showReconnectDialog: MutableState<Boolean>,
        liveRooms: State<List<QuizRoom>>,
        reconnectCandidateRoom: MutableState<QuizRoom?>
    ) {
                // On the home screen, offer to reconnect to the first live paid room (not hosted by the user
                // and not dismissed) that the user is still a member of.
                val uid = currentUser.value?.uid
                if (!uid.isNullOrEmpty() && currentScreen.value == ScreenState.HOME && !showReconnectDialog.value) {
                    for (r in liveRooms.value) {
                        // A room qualifies only in one of these four statuses, with a fee above
                        // zero and another user as host, so a free practice room or a room the
                        // user hosts is never offered.
                        if (r.status in listOf("WAITING", "COUNTDOWN", "ACTIVE", "IN_PROGRESS") &&
                            r.entryFee > 0 &&
                            r.hostUid != uid &&
                            !dismissedReconnectRooms.contains(r.roomId)
                        ) {
                            val isJoined = activity.quizRoomRepo.checkUserInRoom(r.roomId, uid)
                            if (isJoined) {
                                reconnectCandidateRoom.value = r
                                showReconnectDialog.value = true
                                // Returning after the first match means at most one room is
                                // offered at a time.
                                return
                            }
                        }
                    }
                }
    }

    /**
     * Replaces the profile state with the result of userRepo.getCurrentUser().
     */
    private suspend fun refreshCurrentUser(activity: MainActivity, currentUser: MutableState<UserProfile?>) { currentUser.value = activity.userRepo.getCurrentUser() }

    /**
     * Registers or fetches the user by the stored phone number and stores the result. HOME needs
     * both the completed flag and a non-blank name; anything else goes to PROFILE_SETUP. This is
     * stricter than checkExistingSession, which also accepts a name and username without the flag.
     */
    private suspend fun MainActivity.registerUser(
        mobileNumber: androidx.compose.runtime.MutableState<String>,
        currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>,
    ) {
        val fetchedUser = userRepo.registerOrGetUser(mobileNumber.value)
        currentUser.value = fetchedUser
        if (fetchedUser.isProfileCompleted && fetchedUser.fullName.isNotBlank()) {
            currentScreen.value = ScreenState.HOME
        } else {
            currentScreen.value = ScreenState.PROFILE_SETUP
        }
    }

    /**
     * For the host, shows a toast and returns home without changing the room status here. For a
     * player, marks the room ACTIVE and, in a free room, counts a practice play on the server and
     * then in the local profile.
     */
    private suspend fun MainActivity.startRoomQuiz(
        isHostOfSelectedRoom: Boolean,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>,
        selectedRoomId: androidx.compose.runtime.MutableState<String>,
        selectedEntryFee: androidx.compose.runtime.MutableState<Long>,
        currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
    ) {
        if (isHostOfSelectedRoom) {
            android.widget.Toast.makeText(this, "Quiz started! You will receive your host reward upon completion.", android.widget.Toast.LENGTH_LONG).show()
            currentScreen.value = ScreenState.HOME
        } else {
            quizRoomRepo.updateRoomStatus(selectedRoomId.value, "ACTIVE")

            // Record practice play quota if this was a practice quiz (free room)
            if (selectedEntryFee.value == 0L) {
                userRepo.checkAndIncrementPracticePlay(currentUser.value?.uid ?: "")
                // The local copy mirrors the server increment. Today's date as yyyy-MM-dd in the
                // default locale goes into the first field, and playsUsed rises by one but never
                // past the limit, so 1 becomes 2 and 2 stays 2. A profile without dailyPractice
                // gets a default DailyPractice instead.
                currentUser.value = currentUser.value?.copy(
                    dailyPractice = currentUser.value?.dailyPractice?.copy(
                        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
                        playsUsed = ((currentUser.value?.dailyPractice?.playsUsed ?: 0) + 1).coerceAtMost(DAILY_PRACTICE_FREE_LIMIT)
                    ) ?: com.fenvimex.khelomitra.data.model.DailyPractice()
                )
            }
        }
    }

    /**
     * Does nothing without a profile. Otherwise it sends the room id, uid, correctness and
     * response time to submitPlayerAnswer.
     */
    private suspend fun MainActivity.submitAnswer(
        currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
        isCorrect: Boolean,
        responseTimeMs: Long,
        selectedRoomId: androidx.compose.runtime.MutableState<String>,
    ) {
        val user = currentUser.value ?: return
        val uid = user.uid
        quizRoomRepo.submitPlayerAnswer(selectedRoomId.value, uid, isCorrect, responseTimeMs)
    }

    /**
     * The repository returns a pair whose second value is a message; that message is shown
     * whatever the first value says.
     */
    private suspend fun MainActivity.submitClaim(
        phone: String,
        amount: Long,
        currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
    ) {
        val uid = currentUser.value?.uid ?: ""
        val result = userRepo.submitClaimRequest(uid, phone, amount)
        val message = result.second
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show()
    }

    /**
     * The avatar update starts only after updateProfile returns, and only if updateProfile does
     * not throw.
     */
    private suspend fun MainActivity.updateUserProfileAndAvatar(uid: String, fullName: String, username: String, gender: String, dob: String, avatarUrl: String, avatarIndex: Int) {
        userRepo.updateProfile(uid, fullName, username, gender, dob)
        userRepo.updateAvatar(uid, avatarUrl, avatarIndex, false)
    }

    /**
     * Checks the username, then either reports it as taken or hands the values on.
     * isCheckingUsername is true only while the check awaits. When the name is taken, errorMessage
     * holds the text and onProfileCompleted is not called; otherwise the message stays null and
     * the callback receives name, username, gender, dob, avatar url and index in that order.
     */
    private suspend fun completeProfileSetup(
        checkUsernameAvailable: suspend (String) -> Boolean,
        cleanUsername: String,
        onProfileCompleted: (String, String, String?, String, String?, Int?) -> Unit,
        cleanName: String,
        cleanDob: String,
        isCheckingUsername: MutableState<Boolean>,
        errorMessage: MutableState<String?>,
        selectedGender: MutableState<String?>,
        selectedAvatarUrl: MutableState<String?>,
        selectedAvatarIndex: MutableIntState
    ) {
        isCheckingUsername.value = true
        errorMessage.value = null

        val isAvailable = checkUsernameAvailable(cleanUsername)
        isCheckingUsername.value = false

        if (!isAvailable) {
            errorMessage.value = "Username '$cleanUsername' is already taken. Please choose another."
            return
        }

        onProfileCompleted(
            cleanName,
            cleanUsername,
            selectedGender.value,
            cleanDob,
            selectedAvatarUrl.value,
            selectedAvatarIndex.intValue
        )
    }

    /**
     * Holds handlers and small composables that take every piece of state as a parameter, plus a
     * MainActivity where they need its repositories or a Context.
     */
    companion object {
        /**
         * Shared by the HOME counter, the free-room gate in onRoomSelected and the local practice
         * cap in startRoomQuiz.
         */
        private const val DAILY_PRACTICE_FREE_LIMIT = 2
        /**
         * Stores the choice, then decides whether ROOM_DETAILS opens. All selection fields are
         * written first, so a refused room still leaves them set. Question count and time come
         * from the live room with that id, or default to 5 and 15. A paid room needs
         * canJoinPaidRoom to approve the wallet unless the user hosts it. A free room opens only
         * while fewer plays than the daily limit are used: with 1 used it opens, with 2 used it
         * shows a toast.
         */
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
            val actualRoom = getLiveRooms(liveRooms).find { it.roomId == getSelectedRoomId(selectedRoomId) }
            setSelectedTotalQuestions(selectedTotalQuestions, actualRoom?.totalQuestions ?: 5)
            setSelectedTimePerQuestion(selectedTimePerQuestion, actualRoom?.timePerQuestion ?: 15)
            
            // When the room is not found, the left side is null and never equals the string on the
            // right, so the user is treated as a guest.
            val isHost = actualRoom?.hostUid == (getCurrentUser(currentUser)?.uid ?: "")
            if (fee > 0 && !isHost) {
                val user = getCurrentUser(currentUser)
                val userWallet = user?.wallet ?: UserWallet()
                // canJoinPaidRoom returns a pair: the first value allows the join and the second
                // is the message shown on refusal. A missing wallet is checked as a default
                // UserWallet.
                val check = activity.userRepo.canJoinPaidRoom(userWallet, fee)
                if (!check.first) {
                    Toast.makeText(activity, check.second, Toast.LENGTH_SHORT).show()
                    return
                }
                setCurrentScreen(currentScreen, ScreenState.ROOM_DETAILS)
            } else if (fee > 0 && isHost) {
                setCurrentScreen(currentScreen, ScreenState.ROOM_DETAILS)
            } else {
                val user = getCurrentUser(currentUser)
                val dailyPractice = user?.dailyPractice
                if ((dailyPractice?.playsUsed ?: 0) >= DAILY_PRACTICE_FREE_LIMIT) {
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
            // changes come from JoinRoomAction.
            coroutineScope.launch {
                JoinRoomAction(activity, roomCode, passwordAttempt, currentUser, selectedRoomId, selectedRoomType, selectedRoomName, selectedCategory, selectedEntryFee, selectedTotalQuestions, selectedTimePerQuestion, currentScreen)()
            }
        }

        /**
         * This and the next two helpers only switch screens.
         */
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
            // The room goes on the dismissed list before the dialog closes, so the next reconnect
            // check skips it.
            dismissedReconnectRooms.add(recRoom.roomId)
            setShowReconnectDialog(showReconnectDialog, false)
            setReconnectCandidateRoom(reconnectCandidateRoom, null)
        }

        /**
         * Shows the refund figure computed on HOME, so the text matches what the exit button hands
         * on.
         */
        @Composable
        internal fun ReconnectMessage(recRoom: QuizRoom, refundAmount: Long) {
            Text(
                text = "You were previously joined in '${recRoom.title}'. The contest is still running!\n\nWould you like to rejoin now (Free), or exit the room with a 10% deduction ($refundAmount coins refunded)?",
                color = TextPrimary,
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }

        /**
         * remember keys the click lambda on the room, scope and activity, so a different room
         * builds a new lambda. The state parameters are the same remembered objects on every call.
         */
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
                    // The dialog closes and the whole selection is copied from the room before
                    // loading starts, so the loader and the screens after it see this room's
                    // values. The room is not added to the dismissed list.
                    setShowReconnectDialog(showReconnectDialog, false)
                    setSelectedRoomId(selectedRoomId, recRoom.roomId)
                    setSelectedRoomType(selectedRoomType, recRoom.roomType)
                    setSelectedRoomName(selectedRoomName, recRoom.title)
                    setSelectedCategory(selectedCategory, recRoom.category)
                    setSelectedEntryFee(selectedEntryFee, recRoom.entryFee)
                    setSelectedTotalQuestions(selectedTotalQuestions, recRoom.totalQuestions)
                    setSelectedTimePerQuestion(selectedTimePerQuestion, recRoom.timePerQuestion)
                    // launch does not wait, so the candidate below is cleared before
                    // LoadRoomQuestionsAction finishes.
                    coroutineScope.launch {
                        LoadRoomQuestionsAction(activity, recRoom, activeQuestions, currentScreen)()
                    }
                    setReconnectCandidateRoom(reconnectCandidateRoom, null)
                } },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrimaryPurple)
            ) { RejoinReconnectText() }
        }

        /**
         * The room is marked dismissed before the exit coroutine starts, so it is not offered
         * again while ExitRoomAction runs. The refund amount is passed on unchanged.
         */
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
            TextButton(onClick = remember(recRoom, coroutineScope, activity, refundAmount) { {
                dismissedReconnectRooms.add(recRoom.roomId)
                setShowReconnectDialog(showReconnectDialog, false)
                coroutineScope.launch {
                    ExitRoomAction(activity, recRoom, refundAmount, currentUser)()
                }
                setReconnectCandidateRoom(reconnectCandidateRoom, null)
            } }) { ReconnectExitText() }
        }

        /**
         * Forwards all creation values, plus every selection state, to createPaidRoom. The total
         * question count arrives already multiplied out by the CREATE_QUIZ branch.
         */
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
            // createPaidRoom after this returns.
            coroutineScope.launch {
                createPaidRoom(activity, entryFee, maxPlayers, finalTotalQuestions, finalTimePerQuestion, title, isPrivate, password, currentUser, selectedRoomId, selectedRoomType, selectedRoomName, selectedCategory, selectedEntryFee, selectedTotalQuestions, selectedTimePerQuestion, currentScreen)
            }
        }

        /**
         * This and the next three helpers only switch screens.
         */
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

        /**
         * Companion variant used by the room and lobby screens. An unknown room shares the
         * selected name, as not private, with no password.
         */
        internal fun shareRoom(activity: MainActivity, activeRoom: QuizRoom?, selectedRoomId: MutableState<String>, selectedRoomName: MutableState<String>) {
            shareRoomInvite(activity, getSelectedRoomId(selectedRoomId), activeRoom?.title ?: getSelectedRoomName(selectedRoomName), activeRoom?.isPrivate ?: false, activeRoom?.password ?: "")
        }

        // ── State get/set helpers for the handlers above ─────────────────────────
        private fun getSelectedRoomId(state: MutableState<String>) = state.value
        /**
         * Thin wrappers over .value and .intValue. These are snapshot states, so each write
         * redraws any composable that read them.
         */
        private fun setSelectedRoomId(state: MutableState<String>, value: String) { state.value = value }
        private fun setSelectedRoomType(state: MutableState<String>, value: String) { state.value = value }
        private fun getSelectedRoomName(state: MutableState<String>) = state.value
        private fun setSelectedRoomName(state: MutableState<String>, value: String) { state.value = value }
        private fun setSelectedCategory(state: MutableState<String>, value: String) { state.value = value }
        private fun setSelectedEntryFee(state: MutableState<Long>, value: Long) { state.value = value }
        private fun setSelectedTotalQuestions(state: MutableIntState, value: Int) { state.intValue = value }
        private fun setSelectedTimePerQuestion(state: MutableIntState, value: Int) { state.intValue = value }
        private fun getLiveRooms(state: State<List<QuizRoom>>) = state.value
        private fun getCurrentUser(state: MutableState<UserProfile?>) = state.value
        private fun setCurrentScreen(state: MutableState<ScreenState>, value: ScreenState) { state.value = value }
        private fun setShowReconnectDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        private fun setReconnectCandidateRoom(state: MutableState<QuizRoom?>, value: QuizRoom?) { state.value = value }

        /**
         * Button labels for the reconnect dialog, in the theme's text and error colours.
         */
        @Composable
        private fun RejoinReconnectText() {
            Text("REJOIN", color = TextPrimary, fontWeight = FontWeight.Bold)
        }

        @Composable
        private fun ReconnectExitText() {
            Text("EXIT ROOM", color = ErrorRed, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Builds the invite text and opens the system share chooser with it as plain text. The password
 * line appears only for a private room with a non-blank password. Starting an activity from a
 * Context that is not an activity needs FLAG_ACTIVITY_NEW_TASK; both callers pass the activity.
 */
internal fun shareRoomInvite(context: Context, roomId: String, title: String, isPrivate: Boolean, password: String) {
    val shareText = buildString {
        append("🎮 Play & Win on Khelo Mitra!\n\n")
        append("🏆 Arena: $title\n")
        append("🔑 Room Code: $roomId\n")
        if (isPrivate && password.isNotBlank()) {
            append("🔒 Room Password: $password\n")
        }
        append("\nJoin now to compete for 300 Winning Coins!")
    }
    // ACTION_SEND with EXTRA_TEXT and type text/plain offers the text to any app that accepts
    // shared text; EXTRA_SUBJECT is used by apps that take a subject.
    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, shareText)
        putExtra(Intent.EXTRA_SUBJECT, "Khelo Mitra Room Invite")
        type = "text/plain"
    }
    // createChooser makes Android show the picker every time instead of going straight to a
    // default app.
    val shareIntent = Intent.createChooser(sendIntent, "Share Room Code")
    context.startActivity(shareIntent)
}
