/*
 * Collects a phone number and passes it upward; the screen does no sign-in work itself. The text
 * field writes every edit into one saved string. The SEND OTP box reads that string at tap time
 * and gives it to onSendCode, which decides what happens next. Nothing leaves the screen except
 * through that callback.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.khelomitra.R
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary

/**
 * Phone sign-in: the number typed here is handed to onSendCode as entered.
 */
@Composable
fun LoginScreen(
    onSendCode: (String) -> Unit
) {
    // rememberSaveable keeps the typed number across configuration changes and process recreation.
    // It starts empty.
    var phone by rememberSaveable { mutableStateOf("") }

    // The content is centred on a full-screen background. statusBarsPadding keeps the logo clear
    // of the status bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The logo comes from a bundled drawable and is clipped to 24 dp rounded corners.
            Image(
                painter = painterResource(id = R.drawable.khelomitra_crown_logo),
                contentDescription = "Khelo Mitra Crown Logo",
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(24.dp))
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text("Welcome to Khelo Mitra", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Black)
            Spacer(modifier = Modifier.height(6.dp))
            Text("Sign in with your mobile number", color = TextMuted, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(28.dp))

            // onValueChange stores the text without filtering, so the Phone keyboard type only
            // chooses the keypad. Pasted letters or spaces still end up in phone.
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text("Phone Number") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("phone")
            )
            Spacer(modifier = Modifier.height(24.dp))

            // This is a clickable Box rather than a Button, so it has no disabled state. Every tap
            // calls onSendCode, even with an empty field, and repeated taps repeat the call. clip
            // comes before background and clickable, so both the gradient and the press ripple
            // follow the rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(PrimaryGradient)
                    .clickable { onSendCode(phone) },
                contentAlignment = Alignment.Center
            ) {
                Text("SEND OTP", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            }
        }
    }
}
