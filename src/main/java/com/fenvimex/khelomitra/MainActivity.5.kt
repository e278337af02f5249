package com.fenvimex.khelomitra

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenvimex.khelomitra.data.model.PlayerInRoom
import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.data.model.QuizRoom
import com.fenvimex.khelomitra.data.model.RoomWinner
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.repository.QuizRoomRepository
import com.fenvimex.khelomitra.data.repository.UserRepository
import kotlinx.coroutines.launch

// Click and navigation handlers that the screens pass to the composables,
// and the quiz scoring and result handling.
class MainActivity : ComponentActivity() {
    internal lateinit var userRepo: UserRepository

        // Quiz room repository instance
        internal val quizRoomRepo = QuizRoomRepository()


    // Return to home handler
    private fun returnHome(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.HOME
    }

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
                val result = quizRoomRepo.startQuiz(roomId)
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

    private fun shareRoom(
        activeRoom: QuizRoom?,
        selectedRoomId: MutableState<String>,
        selectedRoomName: MutableState<String>
    ) {
        val roomId = selectedRoomId.value
        shareRoomInvite(
            context = this@MainActivity,
            roomId = roomId,
            roomName = activeRoom?.title ?: selectedRoomName.value,
            isPrivate = activeRoom?.isPrivate == true,
            password = activeRoom?.password ?: ""
        )
    }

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
                currentScreen.value = ScreenState.PLAYERS_WAITING
            } else {
                if (activeRoom != null) {
                    val currentScore = 0
                    quizRoomRepo.joinRoomHybrid(roomId, currentScore).onSuccess {
                        if (activeRoom.entryFee > 0) {
                            userRepo.debitWalletBalance(selectedEntryFee.value)
                        }

                        userRepo.appendTransactionHistory(
                            title = "${activeRoom.title} - Room Entry Joining",
                            amount = -selectedEntryFee.value,
                            category = "game",
                            status = "completed"
                        )
                        currentScreen.value = ScreenState.PLAYERS_WAITING
                    }.onFailure { ex ->
                        if (activeRoom.entryFee > 0 && activeRoom.prizePool == 0L) {
                            userRepo.debitWalletBalance(selectedEntryFee.value)
                            userRepo.appendTransactionHistory(
                                title = "${activeRoom.title} - Room Entry Joining",
                                amount = -selectedEntryFee.value,
                                category = "game",
                                status = "completed"
                            )
                            currentScreen.value = ScreenState.PLAYERS_WAITING
                        } else {
                            Toast.makeText(this@MainActivity, "Room joined failed: ${ex.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    currentScreen.value = ScreenState.PLAYERS_WAITING
                }
            }
        }
    }

    private fun leaveRoomFromDetails(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        selectedRoomId: MutableState<String>,
        currentUser: MutableState<UserProfile?>,
        currentScreen: MutableState<ScreenState>
    ) {
        coroutineScope.launch {
            val roomId = selectedRoomId.value
            quizRoomRepo.leaveRoomHybrid(roomId).onSuccess {
                currentScreen.value = ScreenState.HOME
            }
        }
    }

    private fun roomCancelledByHost(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        currentUser: MutableState<UserProfile?>,
        currentScreen: MutableState<ScreenState>
    ) {
        coroutineScope.launch {
            userRepo.creditWalletBalance(150L)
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
                quizRoomRepo.startQuiz(roomId)
            }
        }

        currentScreen.value = ScreenState.QUIZ_STARTING
    }

    private fun showQuestionScreen(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.QUESTION
    }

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
            val profile = currentUser.value
            val roomId = selectedRoomId.value
            quizRoomRepo.submitAnswer(roomId, profile?.uid ?: "", isCorrect, timeMs)
        }

        currentScreen.value = ScreenState.RESULT_SUBMITTED
    }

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
            val currentParts = joinedPlayersList.value
            val currentPlayers = if (currentParts.isNotEmpty()) {
                currentParts.map { player ->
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
                        fullName = currentUser.value?.fullName?.takeIf { it.isNotBlank() } ?: "You",
                        avatarUrl = currentUser.value?.avatarUrl ?: "",
                        isMale = currentUser.value?.gender.equals("Male", ignoreCase = true),
                        score = currentUserScore.intValue,
                        totalResponseTimeMs = 15000L
                    )
                )
            }
            // Store final players
            lastQuizPlayers.value = currentPlayers

            // Calculate winners from the final scores
            val calculated = quizRoomRepo.calculateWinners(currentPlayers, activeRoom?.maxPlayers ?: 50)
            calculatedWinners.value = calculated

            // Save the winners for the room in the background
            coroutineScope.launch {
                quizRoomRepo.saveRoomWinners(selectedRoomId.value, calculatedWinners.value)
            }

            currentScreen.value = ScreenState.LIVE_STATS
        }
    }

    private fun showLeaderboard(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.LEADERBOARD
    }

    private fun closeLiveStats(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.HOME
    }

    private fun showWinnerCelebration(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.WINNER_CELEBRATION
    }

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

    private fun openWalletFromCoins(currentScreen: MutableState<ScreenState>) {
        currentScreen.value = ScreenState.WALLET
    }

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

    private fun logoutFromProfile(currentScreen: MutableState<ScreenState>, currentUser: MutableState<UserProfile?>) {
        userRepo.clearSession()
        currentUser.value = null
        currentScreen.value = ScreenState.LOGIN
    }

}
