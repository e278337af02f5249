/*
 * Shows the outcome of one submitted answer, then moves on to the next question. A remembered flag
 * and a two-second effect, both keyed by questionIndex, go through advanceOnce. Whichever comes
 * first, the timer or the NEXT button, calls onAutoAdvance, and the other then does nothing.
 * Whether the answer was right is worked out here by comparing selectedOption with the question's
 * correctOptionIndex.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.ErrorRed
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.SuccessGreen
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary
import com.fenvimex.khelomitra.ui.theme.TextSecondary

/**
 * Shown after each answer. questionIndex is 1-based. After two seconds, or on NEXT, it calls
 * onAutoAdvance, at most once per question.
 */
@Composable
fun ResultSubmittedScreen(
    roomName: String,
    question: Question?,
    selectedOption: Int,
    questionIndex: Int,
    totalQuestions: Int,
    onAutoAdvance: () -> Unit
) {
    // Reset for every question, so the timer and the button together advance only once.
    var advanced by remember(questionIndex) { mutableStateOf(false) }
    // Reading the callback through updated state means the timer, started once per question, still
    // calls the newest callback if the caller passes a new lambda during the wait, and the delay
    // does not restart.
    val currentOnAdvance by rememberUpdatedState(onAutoAdvance)
    // For example, a tap on NEXT at 0.5 s sets advanced and advances; when the delay ends at 2 s,
    // the check fails and nothing more happens.
    val advanceOnce = {
        if (!advanced) {
            advanced = true
            currentOnAdvance()
        }
    }

    // A new questionIndex restarts this with a fresh two-second delay; if the screen leaves
    // composition first, the coroutine is cancelled and the timer never fires.
    LaunchedEffect(questionIndex) {
        delay(2000)
        advanceOnce()
    }

    // getOrNull covers an index outside the options, such as -1, by showing "No answer" instead of
    // throwing.
    val answerText = question?.options?.getOrNull(selectedOption) ?: "No answer"
    // With no question there is nothing to compare, so the answer counts as wrong, though the
    // verdict is only drawn when a question exists.
    val isCorrect = question != null && selectedOption == question.correctOptionIndex

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(roomName, color = TextMuted, fontSize = 13.sp)
            Spacer(modifier = Modifier.height(6.dp))
            Text("Question $questionIndex of $totalQuestions", color = TextSecondary, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(20.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(CardBackground)
                    .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Answer submitted", color = GoldPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
                // Without a question the card shows only the heading; the NEXT button and the
                // timer still work.
                if (question != null) {
                    Spacer(modifier = Modifier.height(14.dp))
                    Text(question.questionText, color = TextPrimary, fontSize = 16.sp, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Your answer: $answerText", color = TextSecondary, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = if (isCorrect) "Correct!" else "Wrong answer",
                        color = if (isCorrect) SuccessGreen else ErrorRed,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(28.dp))
            GradientActionButton(text = "NEXT", onClick = advanceOnce)
        }
    }
}
