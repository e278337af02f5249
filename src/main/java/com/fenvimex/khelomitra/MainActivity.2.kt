package com.fenvimex.khelomitra

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.fenvimex.khelomitra.data.model.CoinBuyRequest
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.RedeemRequest
import com.fenvimex.khelomitra.data.model.RoomWinner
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
import com.fenvimex.khelomitra.ui.theme.KheloMitraTheme
import com.fenvimex.khelomitra.ui.theme.NeonGreen
import com.fenvimex.khelomitra.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Khelo Mitra MainActivity switching between the Compose screens
 * with edge-to-edge layout enabled.
 */
class MainActivity : ComponentActivity() {
    // User profile, wallet and session storage
    lateinit var userRepo: UserRepository
    
    // Quiz room repository
    private val quizRoomRepo = QuizRoomRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userRepo = UserRepository(applicationContext)
        enableEdgeToEdge()

        setContent {
            KheloMitraTheme {
                val scope = rememberCoroutineScope()
                
                // Track the screen currently displayed within application
                var currentScreen by remember { mutableStateOf(ScreenState.SPLASH) }
                var mobileNumber by remember { mutableStateOf("") }
                // The current user starts from the locally cached profile
                var user by remember { mutableStateOf(userRepo.cachedUserProfile) }

                // Track selected room and game session details
                var selectedRoomId by remember { mutableStateOf("125689") }
                var selectedRoomType by remember { mutableStateOf("PRACTICE") }
                var selectedRoomName by remember { mutableStateOf("General Knowledge Arena") }
                var selectedCategory by remember { mutableStateOf("General Knowledge") }
                var selectedEntryFee by remember { mutableStateOf(0L) }
                
                var selectedTotalQuestions by remember { mutableIntStateOf(5) }
                var selectedTimePerQuestion by remember { mutableIntStateOf(15) }

                // Track disconnected active room for reconnect prompt
                var reconnectCandidateRoom by remember { mutableStateOf<QuizRoom?>(null) }
                var showReconnectDialog by remember { mutableStateOf(false) }
                val dismissedReconnectRooms = remember { mutableStateListOf<String>() }

                // Query active rooms in real-time
                val availableRooms by quizRoomRepo.observeAvailableRooms().collectAsState(initial = emptyList())
                val completedRooms by quizRoomRepo.observeCompletedRooms().collectAsState(initial = emptyList())

                // Observe user-specific feeds (transactions, claim status notices)
                val targetUserUid = user?.uid ?: userRepo.cachedUid ?: ""
                val transactions by userRepo.observeUserTransactions(targetUserUid).collectAsState(initial = emptyList())
                val claimRequests by userRepo.observeUserClaimRequests(targetUserUid).collectAsState(initial = emptyList())

                // Lookup the room object corresponding to the selected room ID
                val selectedRoom = availableRooms.find { it.roomId == selectedRoomId }

                // Observe players currently joined in the selected room
                val joinedPlayers by quizRoomRepo.observeJoinedPlayers(selectedRoomId).collectAsState(initial = emptyList())

                // State for the active quiz game question/score
                val activeQuestions = remember { mutableStateOf<List<Question>>(emptyList()) }
                val currentQuestionIdx = remember { mutableIntStateOf(0) }
                val selectedOptionIdx = remember { mutableIntStateOf(-1) }
                val userFinalScore = remember { mutableIntStateOf(0) }
                val calculatedWinners = remember { mutableStateOf<List<RoomWinner>>(emptyList()) }
                val leaderboardPlayers = remember { mutableStateOf<List<PlayerInRoom>>(emptyList()) }

                // One-time startup check
                LaunchedEffect(Unit) {
                    userRepo.checkOrRegisterOnStartup()
                }

                // Keep the in-memory profile in sync once the user is known
                LaunchedEffect(user?.uid) {
                    val uid = user?.uid ?: return@LaunchedEffect
                    userRepo.observeUserProfile(uid).collect { profile ->
                        user = profile
                    }
                }

                // Offer to reconnect to a room the user is still part of
                LaunchedEffect(availableRooms, user?.uid, currentScreen) {
                    if (user?.uid != null) {
                        val stuckRoom = availableRooms.find { room ->
                            val isJoined = room.players.any { it.uid == user?.uid }
                            if (!isJoined) return@find false
                            room.status == Constants.STATUS_LOBBY ||
                            room.status == Constants.STATUS_WAITING ||
                            room.status == Constants.STATUS_STARTED
                        }

                        val isGame = currentScreen == ScreenState.QUESTION ||
                                     currentScreen == ScreenState.WAITING_LOBBY ||
                                     currentScreen == ScreenState.ROOM_DETAILS

                        if (stuckRoom != null &&
                            !isGame &&
                            !dismissedReconnectRooms.contains(stuckRoom.roomId)) {
                            reconnectCandidateRoom = stuckRoom
                            showReconnectDialog = true
                        }
                    }
                }

                when (currentScreen) {
                    ScreenState.SPLASH -> {
                        SplashScreen(
                            onSplashComplete = {
                                // A cached profile and a cached session uid are both needed to skip login
                                val profileCached = user
                                if (profileCached != null && !userRepo.cachedUid.isNullOrEmpty()) {
                                    if (!profileCached.fullName.isNullOrBlank() && !profileCached.username.isNullOrBlank()) {
                                        currentScreen = ScreenState.HOME
                                    } else {
                                        currentScreen = ScreenState.PROFILE_SETUP
                                    }
                                } else {
                                    currentScreen = ScreenState.LOGIN
                                }
                            }
                        )
                    }
                    
                    ScreenState.LOGIN -> {
                        LoginScreen(
                            onSendCode = { phone ->
                                mobileNumber = phone
                                currentScreen = ScreenState.OTP
                            }
                        )
                    }
                    
                    ScreenState.OTP -> {
                        OtpScreen(
                            phoneNumber = mobileNumber,
                            onVerify = {
                                scope.launch {
                                    val isNewUid = user == null || user?.uid == null
                                    // A profile counts as complete only with a name and a username
                                    val hasActiveProfile = user != null &&
                                                         !user?.fullName.isNullOrBlank() &&
                                                         !user?.username.isNullOrBlank()
                                    if (isNewUid || !hasActiveProfile) {
                                        currentScreen = ScreenState.PROFILE_SETUP
                                    } else {
                                        user = userRepo.cachedUserProfile
                                        currentScreen = ScreenState.HOME
                                    }
                                }
                            }
                        )
                    }

                    ScreenState.PROFILE_SETUP -> {
                        ProfileSetupScreen(
                            initialFullName = user?.fullName ?: "",
                            initialUsername = user?.username ?: "",
                            initialGender = user?.gender ?: "Male",
                            initialDob = user?.dob ?: "",
                            initialAvatarResId = user?.selectedAvatarIndex ?: 0,
                            initialAvatarUrl = user?.avatarUrl ?: "",
                            onPickImage = { uri -> userRepo.uploadAvatar(user?.uid ?: "", uri) },
                            onBackClick = if (user?.isProfileCompleted == true) {
                                { currentScreen = ScreenState.PROFILE }
                            } else null,
                            onSaveAndContinue = { name, username, gender, dob, avatarUrl, avatarResId ->
                                scope.launch {
                                    val phoneNumToUpdate = user?.phoneNumber ?: mobileNumber
                                    val targetUid = user?.uid ?: userRepo.cachedUid ?: ""
                                    
                                    // Save user profile remotely and in the local cache
                                    userRepo.saveUserProfile(
                                        uid = targetUid,
                                        phoneNumber = phoneNumToUpdate,
                                        fullName = name,
                                        username = username,
                                        gender = gender,
                                        dob = dob,
                                        avatarUrl = avatarUrl,
                                        avatarResId = avatarResId
                                    )
                                    // Update in-memory screen variables
                                    user = userRepo.cachedUserProfile
                                    currentScreen = ScreenState.HOME
                                }
                            }
                        )
                    }

                    ScreenState.HOME -> {
                        val freePlaysUsed = user?.dailyPractice?.playsUsed ?: 0
                        // Two free practice plays per day
                        val validationFreePlaysLeft = (2 - freePlaysUsed).coerceAtLeast(0)

                        HomeScreen(
                            name = user?.fullName?.takeIf { it.isNotEmpty() } ?: "Alex Hunter",
                            avatarUrl = user?.avatarUrl ?: "",
                            gender = user?.gender ?: "Male",
                            coinBalance = user?.wallet?.totalBalance ?: 10L,
                            freePlaysLeft = validationFreePlaysLeft,
                            userUid = user?.uid ?: "",
                            availableRooms = availableRooms,
                            completedRooms = completedRooms,
                            onPlayRoom = { roomName, roomId, category, roomType, entryFee ->
                                val roomToJoin = availableRooms.find { it.roomId == roomId }

                                selectedRoomId = roomId
                                selectedRoomType = roomType
                                selectedRoomName = roomName
                                selectedCategory = category
                                selectedEntryFee = entryFee
                                selectedTotalQuestions = roomToJoin?.totalQuestions ?: selectedTotalQuestions
                                selectedTimePerQuestion = roomToJoin?.timePerQuestion ?: selectedTimePerQuestion
                                currentScreen = ScreenState.ROOM_DETAILS
                            },
                            onJoinWithCode = { roomCode, password ->
                                scope.launch {
                                    val room = quizRoomRepo.getRoom(roomCode) ?: return@launch
                                    if (room.isPrivate && room.password != password) return@launch

                                    selectedRoomId = room.roomId
                                    selectedRoomType = room.roomType
                                    selectedRoomName = room.title
                                    selectedCategory = room.category
                                    selectedEntryFee = room.entryFee
                                    selectedTotalQuestions = room.totalQuestions
                                    selectedTimePerQuestion = room.timePerQuestion
                                    currentScreen = ScreenState.ROOM_DETAILS
                                }
                            },
                            onWalletClick = { currentScreen = ScreenState.WALLET },
                            onCreateQuizClick = { currentScreen = ScreenState.CREATE_QUIZ },
                            onProfileClick = { currentScreen = ScreenState.PROFILE }
                        )

                        if (showReconnectDialog && reconnectCandidateRoom != null) {
                            val stuckRoom = reconnectCandidateRoom!!
                            val conductFee = stuckRoom.entryFee
                            val refundAmount = (conductFee - (conductFee * 10 / 100)).coerceAtLeast(0L) // 10% deduction

                            AlertDialog(
                                onDismissRequest = {
                                    dismissedReconnectRooms.add(stuckRoom.roomId)
                                    showReconnectDialog = false
                                    reconnectCandidateRoom = null
                                },
                                confirmButton = {
                                    TextButton(onClick = {
                                        showReconnectDialog = false
                                        reconnectCandidateRoom = null
                                        selectedRoomId = stuckRoom.roomId
                                        selectedRoomType = stuckRoom.roomType
                                        selectedRoomName = stuckRoom.title
                                        selectedCategory = stuckRoom.category
                                        selectedEntryFee = stuckRoom.entryFee
                                        selectedTotalQuestions = stuckRoom.totalQuestions
                                        selectedTimePerQuestion = stuckRoom.timePerQuestion

                                        if (stuckRoom.status == Constants.STATUS_STARTED) {
                                            // Resume the running quiz with the room's questions
                                            scope.launch {
                                                val fetched = quizRoomRepo.getRoomQuestions(stuckRoom.roomId)
                                                activeQuestions.value = fetched
                                                currentScreen = ScreenState.QUESTION
                                            }
                                        } else {
                                            currentScreen = ScreenState.WAITING_LOBBY
                                        }
                                    }) {
                                        Text("Reconnect", color = NeonGreen, fontWeight = FontWeight.Bold)
                                    }
                                },
                                dismissButton = {
                                    val isHost = stuckRoom.hostUid == user?.uid
                                    TextButton(onClick = {
                                        dismissedReconnectRooms.add(stuckRoom.roomId)
                                        showReconnectDialog = false
                                        reconnectCandidateRoom = null
                                        scope.launch {
                                            val uid = user?.uid
                                            if (uid.isNullOrBlank()) return@launch
                                            if (isHost) {
                                                quizRoomRepo.deleteRoom(stuckRoom.roomId)
                                            } else {
                                                quizRoomRepo.removePlayer(stuckRoom.roomId, uid)
                                            }
                                            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                                                if (conductFee > 0 && !stuckRoom.isPracticeOrDaily) {
                                                    userRepo.updateWallet(
                                                        uid = uid,
                                                        fieldName = "totalBalance",
                                                        amount = refundAmount,
                                                        type = Constants.TX_ROOM_FEE_REFUND,
                                                        description = "Refunded room ${stuckRoom.title} (10% deduction on leaving)"
                                                    )
                                                }
                                            }
                                            // Refresh user properties in screen
                                            user = userRepo.cachedUserProfile
                                        }
                                    }) {
                                        Text(
                                            if (isHost) "Delete Room" else "Leave Room",
                                            color = Color(0xFFFF5252),
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                },
                                title = { Text("Resume Match?", color = Color.White, fontWeight = FontWeight.Black) },
                                text = {
                                    Text(
                                        "A match you joined in ${stuckRoom.title} is still active. Reconnect to continue playing, or leave the match and get $refundAmount coins back.",
                                        color = TextSecondary
                                    )
                                },
                                containerColor = CardBackground
                            )
                        }
                    }

                    ScreenState.CREATE_QUIZ -> {
                        val walletTotal = user?.wallet?.totalBalance ?: 10L
                        val walletPurchased = user?.wallet?.purchasedCoins ?: 0L

                        CreateQuizScreen(
                            coinBalance = walletTotal,
                            purchasedCoins = walletPurchased,
                            onCreateRoom = { title, entryFee, players, sets, timeSec, isPrivate, password ->
                                scope.launch {
                                    selectedRoomName = title
                                    selectedEntryFee = entryFee
                                    selectedRoomType = if (entryFee == 0L) Constants.TYPE_PRACTICE else Constants.TYPE_FREE
                                    selectedTotalQuestions = sets * 5
                                    selectedTimePerQuestion = timeSec

                                    val newRoomId = quizRoomRepo.createRoom(
                                        roomId = quizRoomRepo.generateRoomId(),
                                        hostUid = user?.uid ?: "",
                                        hostName = user?.fullName ?: "Player",
                                        hostAvatar = user?.avatarUrl ?: "",
                                        title = title,
                                        category = selectedCategory,
                                        entryFee = entryFee,
                                        maxPlayers = players,
                                        totalQuestions = sets * 5,
                                        timePerQuestion = timeSec,
                                        isPrivate = isPrivate,
                                        password = password
                                    )
                                    if (newRoomId != null) {
                                        selectedRoomId = newRoomId
                                        currentScreen = ScreenState.WAITING_LOBBY
                                    }
                                }
                            },
                            onBackClick = { currentScreen = ScreenState.HOME },
                            onHomeClick = { currentScreen = ScreenState.HOME },
                            onWalletClick = { currentScreen = ScreenState.WALLET },
                            onProfileClick = { currentScreen = ScreenState.PROFILE }
                        )
                    }

                    ScreenState.ROOM_DETAILS -> {
                        val isHost = selectedRoom?.hostUid == user?.uid && !user?.uid.isNullOrBlank()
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
                                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(
                                        Intent.EXTRA_TEXT,
                                        "Join ${selectedRoom?.title ?: selectedRoomName} on Khelo Mitra with room code $selectedRoomId"
                                    )
                                }
                                startActivity(Intent.createChooser(shareIntent, null))
                            },
                            onJoinRoom = {
                                scope.launch {
                                    currentQuestionIdx.intValue = 0
                                    userFinalScore.intValue = 0

                                    if (selectedRoom == null) {
                                        // No live room behind the selection: play a local round
                                        activeQuestions.value = quizRoomRepo.getPracticeQuestions(selectedCategory, selectedTotalQuestions)
                                        currentScreen = ScreenState.QUESTION
                                        return@launch
                                    }

                                    val success = isHost || quizRoomRepo.joinRoom(
                                        roomId = selectedRoomId,
                                        userUid = user?.uid ?: "",
                                        name = user?.fullName ?: "Player",
                                        avatar = user?.avatarUrl ?: "",
                                        isMale = user?.gender?.lowercase() == "male",
                                        entryFee = selectedRoom.entryFee
                                    )
                                    if (success) {
                                        activeQuestions.value = quizRoomRepo.getRoomQuestions(selectedRoomId)
                                        currentScreen = ScreenState.WAITING_LOBBY
                                    }
                                }
                            }
                        )
                    }

                    ScreenState.WAITING_LOBBY -> {
                        val isHost = selectedRoom?.hostUid == user?.uid && !user?.uid.isNullOrBlank()
                        WaitingLobbyScreen(
                            roomId = selectedRoomId,
                            roomData = selectedRoom,
                            joinedPlayers = joinedPlayers,
                            userUid = user?.uid ?: "",
                            coinBalance = user?.wallet?.totalBalance ?: 10L,
                            isHostOfRoom = isHost,
                            onStartQuiz = {
                                scope.launch {
                                    // Only the host can start the match
                                    if (!isHost || selectedRoom == null) return@launch
                                    quizRoomRepo.updateStatus(selectedRoomId, Constants.STATUS_STARTING)
                                    currentScreen = ScreenState.QUIZ_STARTING
                                }
                            },
                            onShareClick = {
                                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(
                                        Intent.EXTRA_TEXT,
                                        "Join ${selectedRoom?.title ?: selectedRoomName} on Khelo Mitra with room code $selectedRoomId"
                                    )
                                }
                                startActivity(Intent.createChooser(shareIntent, null))
                            },
                            onBackClick = {
                                scope.launch {
                                    val uid = user?.uid
                                    if (uid.isNullOrBlank()) return@launch
                                    quizRoomRepo.removePlayer(selectedRoomId, uid)
                                    currentScreen = ScreenState.HOME
                                }
                            },
                            onWalletClick = {
                                scope.launch {
                                    user = userRepo.cachedUserProfile
                                    currentScreen = ScreenState.WALLET
                                }
                            },
                            onCancelRoom = {
                                scope.launch {
                                    val uid = user?.uid
                                    if (uid.isNullOrBlank()) return@launch
                                    if (isHost) {
                                        quizRoomRepo.deleteRoom(selectedRoomId)
                                    } else {
                                        quizRoomRepo.removePlayer(selectedRoomId, uid)
                                    }
                                    if (selectedEntryFee > 0) {
                                        userRepo.updateWallet(
                                            uid = uid,
                                            fieldName = "totalBalance",
                                            amount = selectedEntryFee,
                                            type = Constants.TX_ROOM_FEE_REFUND,
                                            description = "Refunded room $selectedRoomId"
                                        )
                                    }
                                    user = userRepo.cachedUserProfile
                                    currentScreen = ScreenState.HOME
                                }
                            }
                        )
                    }

                    ScreenState.QUIZ_STARTING -> {
                        QuizStartingScreen(
                            roomName = selectedRoomId,
                            onCountdownComplete = { currentScreen = ScreenState.QUESTION }
                        )
                    }

                    ScreenState.QUESTION -> {
                        val questionIdx = currentQuestionIdx.intValue
                        val totalQuestions = activeQuestions.value.size
                        
                        val currentQ = if (activeQuestions.value.isNotEmpty() && questionIdx >= 0 && questionIdx < totalQuestions) {
                            activeQuestions.value[questionIdx]
                        } else null

                        QuestionScreen(
                            roomName = selectedRoomId,
                            question = currentQ,
                            questionIndex = questionIdx + 1,
                            totalQuestions = if (totalQuestions > 0) totalQuestions else (selectedRoom?.totalQuestions ?: selectedTotalQuestions),
                            timePerQuestion = selectedRoom?.timePerQuestion ?: selectedTimePerQuestion,
                            onAnswerSelect = { idx, elapsedMs ->
                                selectedOptionIdx.intValue = idx
                                
                                scope.launch {
                                    // Correct answers score 100 plus a time bonus of at least 50
                                    val gainedScore = if (currentQ != null) {
                                        val isCorrect = idx == currentQ.correctOptionIndex
                                        val baseTime = ((15000 - elapsedMs.toInt()) / 500 * 20).coerceAtLeast(50)
                                        if (isCorrect) (100 + baseTime) else 0
                                    } else 0
                                    
                                    userFinalScore.intValue += gainedScore
                                    
                                    // Update user score
                                    quizRoomRepo.updateDynamicField(selectedRoomId, user?.uid ?: "", "score", userFinalScore.intValue)
                                    quizRoomRepo.updateDynamicField(selectedRoomId, user?.uid ?: "", "isSubmitted", true)

                                    currentScreen = ScreenState.RESULT_SUBMITTED
                                }
                            }
                        )
                    }

                    ScreenState.RESULT_SUBMITTED -> {
                        val questionIdx = currentQuestionIdx.intValue
                        val totalQuestions = activeQuestions.value.size
                        val currentQ = if (activeQuestions.value.isNotEmpty() && questionIdx >= 0 && questionIdx < totalQuestions) {
                            activeQuestions.value[questionIdx]
                        } else null

                        ResultSubmittedScreen(
                            roomName = selectedRoomId,
                            question = currentQ,
                            selectedOption = selectedOptionIdx.intValue,
                            questionIndex = questionIdx + 1,
                            totalQuestions = if (totalQuestions > 0) totalQuestions else (selectedRoom?.totalQuestions ?: selectedTotalQuestions),
                            onAutoAdvance = {
                                if (questionIdx + 1 < totalQuestions) {
                                    currentQuestionIdx.intValue += 1
                                    currentScreen = ScreenState.QUESTION
                                } else {
                                    scope.launch {
                                        // Last question answered: close the room and rank the players
                                        quizRoomRepo.updateStatus(selectedRoomId, Constants.STATUS_COMPLETED)

                                        val finishedPlayers = joinedPlayers.map {
                                            if (it.uid == user?.uid) it.copy(score = userFinalScore.intValue) else it
                                        }
                                        leaderboardPlayers.value = finishedPlayers

                                        val result = RankingEngine.calculateWinners(
                                            players = finishedPlayers,
                                            roomEntryFee = selectedRoom?.entryFee ?: 0L,
                                            roomDailyPractice = selectedRoom?.isPracticeOrDaily ?: false
                                        )
                                        calculatedWinners.value = result.winners

                                        val isWinner = result.winners.any { it.uid == user?.uid }
                                        if (isWinner) {
                                            userRepo.incrementWin()
                                            userRepo.updateWallet(
                                                uid = user?.uid ?: "",
                                                fieldName = "winningCoins",
                                                amount = if (result.winners.any { it.uid == user?.uid && it.isTop1Bonus }) {
                                                    result.top1BonusAmount
                                                } else {
                                                    result.prizesPerTiedWinner
                                                },
                                                type = Constants.TX_REWARD,
                                                description = "Won Rank ${result.winners.find { it.uid == user?.uid }?.rank} in ${selectedRoom?.title ?: selectedRoomId}"
                                            )
                                        }

                                        currentScreen = ScreenState.LIVE_STATS
                                    }
                                }
                            }
                        )
                    }

                    ScreenState.LIVE_STATS -> {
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
                                    username = user?.fullName?.takeIf { it.isNotBlank() } ?: "You",
                                    avatarUrl = user?.avatarUrl ?: "",
                                    isMale = user?.gender.equals("Male", ignoreCase = true),
                                    score = userFinalScore.intValue,
                                    joinedAt = 15000L
                                )
                            )
                        }

                        LeaderboardScreen(
                            roomName = selectedRoomId,
                            players = previewPlayers,
                            userUid = user?.uid ?: "",
                            currentScore = userFinalScore.intValue,
                            repository = userRepo,
                            onContinueClick = {
                                currentScreen = ScreenState.WINNER_CELEBRATION
                            },
                            onBackClick = {
                                currentScreen = ScreenState.HOME
                            }
                        )
                    }

                    ScreenState.WINNER_CELEBRATION -> {
                        val winnerInfo = calculatedWinners.value.firstOrNull()
                        val winnerName = winnerInfo?.name ?: user?.fullName?.takeIf { it.isNotEmpty() } ?: "Winner"
                        val winnerMale = if (winnerInfo != null) {
                            joinedPlayers.find { it.uid == winnerInfo.uid }?.isMale ?: true
                        } else {
                            user?.gender.equals("Male", ignoreCase = true)
                        }
                        val winnerAvatar = if (winnerInfo != null) {
                            joinedPlayers.find { it.uid == winnerInfo.uid }?.avatarUrl ?: user?.avatarUrl ?: ""
                        } else {
                            user?.avatarUrl ?: ""
                        }
                        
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
                                if (isWinnerUser && selectedEntryFee > 0) {
                                    currentScreen = ScreenState.COINS_CREDITED
                                } else {
                                    currentScreen = ScreenState.HOME
                                }
                            }
                        )
                    }

                    ScreenState.COINS_CREDITED -> {
                        CoinsCreditedScreen(
                            amountCredited = "300",
                            onHomeClick = { currentScreen = ScreenState.HOME }
                        )
                    }

                    ScreenState.WALLET -> {
                        val wallet = user?.wallet ?: UserWallet()
                        val phoneNumToSync = user?.phoneNumber ?: mobileNumber

                        WalletScreen(
                            wallet = wallet,
                            phoneNumber = phoneNumToSync,
                            onRedeem = { amount, provider ->
                                scope.launch {
                                    val success = userRepo.submitRedeemRequest(
                                        RedeemRequest(
                                            uid = user?.uid ?: "",
                                            phoneNumber = user?.phoneNumber ?: "",
                                            walletProvider = provider,
                                            amountRs = amount,
                                            coinsDeducted = amount
                                        )
                                    )
                                    if (success) {
                                        user = userRepo.cachedUserProfile
                                    }
                                }
                            },
                            onBuyCoins = { provider, amount ->
                                scope.launch {
                                    val success = userRepo.submitCoinBuyRequest(
                                        CoinBuyRequest(
                                            uid = user?.uid ?: "",
                                            amountRs = amount,
                                            providerName = provider
                                        )
                                    )
                                    if (success) {
                                        user = userRepo.cachedUserProfile
                                    }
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
                        ClaimRequestsScreen(
                            claimRequests = claimRequests,
                            lockedWinnings = user?.wallet?.lockedWinningCoins ?: 0L,
                            onBackClick = { currentScreen = ScreenState.WALLET },
                            onSubmitFreezeRequest = { currentScreen = ScreenState.WALLET }
                        )
                    }

                    ScreenState.PROFILE -> {
                        ProfileScreen(
                            displayName = user?.fullName?.takeIf { it.isNotEmpty() } ?: "Alex Hunter",
                            username = user?.username?.takeIf { it.isNotEmpty() } ?: "alex_hunter",
                            phoneNumber = user?.phoneNumber ?: mobileNumber,
                            avatarUrl = user?.avatarUrl ?: "",
                            gender = user?.gender ?: "Male",
                            quizzesPlayed = user?.stats?.quizzesPlayed ?: 0L,
                            quizzesWon = user?.stats?.quizzesWon ?: 0L,
                            winRate = user?.stats?.winRate ?: 0.0,
                            onMyStatsClick = { currentScreen = ScreenState.MY_STATS },
                            onQuizHistoryClick = { currentScreen = ScreenState.QUIZ_HISTORY },
                            onWalletClick = { currentScreen = ScreenState.WALLET },
                            onClaimsClick = { currentScreen = ScreenState.CLAIM_REQUESTS },
                            onHomeClick = { currentScreen = ScreenState.HOME },
                            onCreateQuizClick = { currentScreen = ScreenState.CREATE_QUIZ },
                            onSettingsClick = { currentScreen = ScreenState.SETTINGS },
                            onEditProfileClick = { currentScreen = ScreenState.PROFILE_SETUP },
                            onLogout = {
                                // Clear the session and send the user back to sign-in
                                userRepo.clearSession()
                                user = null
                                currentScreen = ScreenState.LOGIN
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
                        QuizHistoryScreen(
                            transactions = transactions,
                            onBackClick = { currentScreen = ScreenState.PROFILE }
                        )
                    }

                    ScreenState.SETTINGS -> {
                        SettingsScreen(
                            onBackClick = { currentScreen = ScreenState.PROFILE },
                            onLogout = {
                                // Clear the session and send the user back to sign-in
                                userRepo.clearSession()
                                user = null
                                currentScreen = ScreenState.LOGIN
                            }
                        )
                    }
                }
            }
        }
    }
}
