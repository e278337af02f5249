/*
 * Renders one timed quiz question and reports the player's answer once, when its countdown ends. A
 * coroutine started for each question counts seconds down, while tapping an option row stores the
 * tapped index and the moment of the tap in state kept for that question. When the count reaches
 * zero, the coroutine turns the tap moment into a response time and passes it, with the index, to
 * the caller's callback. Missing question data falls back to a built-in sample question with four
 * options. The header, option rows and ring timer all read the same state, so every tick or tap
 * redraws them.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.data.model.Question
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.ErrorRed
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryPurple
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary

import kotlinx.coroutines.delay

/**
 * The callback gets the chosen option index (-1 when nothing was tapped) and a response time in
 * milliseconds. It fires from the timer coroutine, not from taps, so the caller learns the answer
 * only after the full countdown has run.
 */
@Composable
fun QuestionScreen(
    roomId: String = "125689",
    question: Question? = null,
    questionIndex: Int = 1,
    totalQuestions: Int = 5,
    timePerQuestion: Int = 15,
    onOptionSelected: (Int, Long) -> Unit
) {
    // A zero or negative duration falls back to 15 seconds, which keeps the progress division and
    // the response-time cap away from zero or negative values.
    val safeTimePerQ = if (timePerQuestion > 0) timePerQuestion else 15
    // This caps the reported response time, so 15 seconds gives 15000 ms. It is also the value
    // sent when no option was chosen.
    val maxResponseTimeMs = 1000L * safeTimePerQ

    // Keyed on questionIndex, so moving to the next question resets the choice to -1 and the tap
    // time to 0. A tap time of 0 means no tap, which the end of the timer checks.
    var selectedOptionIndex by remember(questionIndex) { mutableIntStateOf(-1) }
    var selectedTimestampMs by remember(questionIndex) { mutableLongStateOf(0L) }
    
    // The question's start moment is captured on the first composition for each questionIndex, and
    // tap times are measured from it.
    val startTimeMs = remember(questionIndex) { System.currentTimeMillis() }
    // Only the effect below decrements this value, and the click handler reads it to refuse
    // answers after the time has run out.
    var secondsLeft by remember(questionIndex, safeTimePerQ) { mutableIntStateOf(safeTimePerQ) }

    // The effect restarts whenever the question or the duration changes. Compose cancels the
    // previous run, so an earlier question's loop never reaches its callback. Each pass waits one
    // second before decrementing, so 15 seconds takes 15 delays.
    LaunchedEffect(questionIndex, safeTimePerQ) {
        secondsLeft = safeTimePerQ
        while (secondsLeft > 0) {
            delay(1000L)
            secondsLeft--
        }
        
        // When the timer expires, report the selection and its response time
        val finalResponseTime = if (selectedTimestampMs > 0L) {
            (selectedTimestampMs - startTimeMs).coerceIn(100L, maxResponseTimeMs)
        } else {
            // With no tap recorded, the full duration is reported. With a tap, one made 4200 ms in
            // reports 4200, and one made 50 ms in is raised to 100.
            maxResponseTimeMs
        }
        // Called once per completed countdown with the last tapped index, because later taps
        // overwrite earlier ones.
        onOptionSelected(selectedOptionIndex, finalResponseTime)
    }

    // A null question and an empty question text both show the sample question.
    val currentQuestionText = question?.questionText?.ifEmpty { "What is the capital of India?" }
        ?: "What is the capital of India?"
    
    // Fallbacks if there is no question or its options list is empty
    val options = if (question != null && question.options.isNotEmpty()) {
        val prefixes = listOf("A  ", "B  ", "C  ", "D  ")
        // Letters are added by position, so a fifth option and any after it get no letter and show
        // as plain text.
        question.options.mapIndexed { index, opt -> 
            val prefix = if (index < prefixes.size) prefixes[index] else ""
            "$prefix$opt" 
        }
    } else {
        // These sample rows are used when there is no question or its option list is empty.
        // Tapping one still reports its index like a real option.
        listOf("A  Delhi", "B  Mumbai", "C  Jaipur", "D  Kolkata")
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top Header Row: Room ID & Question progress count
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = "Room: $roomId",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextMuted
                )

                // The progress text shows questionIndex and totalQuestions exactly as passed in,
                // with no range check between them.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(CardBackground)
                        .border(1.dp, PrimaryPurple, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = "Question $questionIndex/$totalQuestions",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = GoldPrimary
                    )
                }
            }

            Spacer(modifier = Modifier.height(30.dp))

            // Outlined question card with a purple shadow
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 16.dp,
                        shape = RoundedCornerShape(22.dp),
                        spotColor = PrimaryPurple
                    ),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(
                    containerColor = CardBackground
                )
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CardBorder, RoundedCornerShape(22.dp))
                        .padding(22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = currentQuestionText,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Black,
                        color = TextPrimary,
                        lineHeight = 26.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(32.dp))

            // Selectable option rows (A, B, C, D)
            options.forEachIndexed { index, option ->
                val isSelected = selectedOptionIndex == index
                
                // The highlight follows selectedOptionIndex, so only the last tapped row shows the
                // gold border and the fixed fill color.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(if (isSelected) Color(0xFF3B1578) else CardBackground)
                        .border(
                            width = if (isSelected) 2.dp else 1.dp,
                            color = if (isSelected) GoldPrimary else CardBorder,
                            shape = RoundedCornerShape(16.dp)
                        )
                        .clickable {
                            // Taps after the counter reaches zero are ignored, so the answer
                            // cannot change once the callback is due.
                            if (secondsLeft > 0) {
                                selectedOptionIndex = index
                                // Tapping any row again replaces both the index and the timestamp,
                                // so the response time reflects the final choice, not the first.
                                selectedTimestampMs = System.currentTimeMillis()
                            }
                        }
                        .padding(horizontal = 18.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        text = option,
                        fontSize = 16.sp,
                        fontWeight = if (isSelected) FontWeight.Black else FontWeight.Bold,
                        color = if (isSelected) GoldPrimary else TextPrimary
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
            }

            // The weight takes up the leftover height, which pushes the timer to the bottom of the
            // column.
            Spacer(modifier = Modifier.weight(1f))

            // Circular countdown timer
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(CardBackground)
                    .border(2.dp, PrimaryPurple, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The threshold is a third of the duration but never under 3 seconds: 15 gives 5,
                // and 6 gives 2, which is raised to 3. At or below it, both the ring and the
                // number turn red.
                val dangerThresholdSec = (safeTimePerQ / 3).coerceAtLeast(3)
                // The ring shows the fraction of time left, clamped to 0..1. For example, 10 of 15
                // seconds fills 0.67 of the ring.
                CircularProgressIndicator(
                    progress = { (secondsLeft.toFloat() / safeTimePerQ).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxSize(),
                    color = if (secondsLeft <= dangerThresholdSec) ErrorRed else GoldPrimary,
                    strokeWidth = 4.dp,
                    trackColor = CardBorder
                )
                // The number shows the remaining whole seconds and stops at 0, because the loop
                // ends there.
                Text(
                    text = "$secondsLeft",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    color = if (secondsLeft <= dangerThresholdSec) ErrorRed else TextPrimary
                )
            }
            
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
