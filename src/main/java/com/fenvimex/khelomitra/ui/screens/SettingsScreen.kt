/*
 * Renders a scrollable legal-and-policies screen with a header, four tappable policy rows and a
 * logout button, and shows the chosen policy text in a modal dialog. Each row's click handler
 * writes a title and a body string into two remembered state holders. The dialog is composed only
 * while both are non-null, and dismissing it or pressing its confirm button sets both back to
 * null, which removes it. Back navigation and logout are not handled here; they are passed
 * straight to the caller's callbacks. SettingsRowItem supplies the shared bordered, clickable row
 * layout for every policy entry.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.fenvimex.khelomitra.ui.components.AppBackButton
import com.fenvimex.khelomitra.ui.theme.BackgroundDark
import com.fenvimex.khelomitra.ui.theme.CardBackground
import com.fenvimex.khelomitra.ui.theme.CardBorder
import com.fenvimex.khelomitra.ui.theme.ErrorRed
import com.fenvimex.khelomitra.ui.theme.GoldPrimary
import com.fenvimex.khelomitra.ui.theme.PrimaryGradient
import com.fenvimex.khelomitra.ui.theme.TextMuted
import com.fenvimex.khelomitra.ui.theme.TextPrimary

// ── SETTINGS SCREEN ─────────────────────────────────────────────────────────
@Composable
fun SettingsScreen(
    onBackClicked: () -> Unit,
    onLogoutClicked: () -> Unit
) {
    // Title and content are separate states, but every handler in this function sets or clears
    // them together. The dialog needs both to be non-null, so a handler that set only one would
    // leave it hidden. They are held with remember rather than rememberSaveable, so an open dialog
    // does not survive a configuration change.
    var activePolicyTitle by remember { mutableStateOf<String?>(null) }
    // Holds the body text shown under the title; a null here hides the dialog even when a title is
    // set.
    var activePolicyContent by remember { mutableStateOf<String?>(null) }

    // The Box layers the scrolling column under the conditional dialog, and statusBarsPadding
    // keeps all of the content below the system status bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundDark)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // verticalScroll comes before padding, so the 20dp and 16dp insets belong to the scrolled
        // content and move with it, rather than staying fixed at the viewport edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Back Navigation Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The back button only forwards onBackClicked, and it does not clear any open
                // policy state before the caller navigates.
                AppBackButton(onClick = onBackClicked)

                Text(
                    text = "Legal & Policies",
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )

                // With SpaceBetween, this empty 42dp box takes the right-hand slot. That places
                // the title between two end items instead of pushing it against the right edge.
                Box(modifier = Modifier.size(42.dp))
            }

            // Separates the header row from the first policy row.
            Spacer(modifier = Modifier.height(24.dp))

            // Legal Options List
            SettingsRowItem(
                icon = "🔒",
                title = "Privacy Policy",
                onClick = {
                    activePolicyTitle = "Privacy Policy"
                    activePolicyContent = "KheloMitra is committed to protecting your personal information and privacy.\n\n" +
                        "1. Information Collected:\nWe collect your phone number for OTP authentication, your username, date of birth (to verify 18+ eligibility), and profile photo if uploaded.\n\n" +
                        "2. Usage of Data:\nYour data is solely used to maintain user accounts, secure wallet balances, calculate leaderboard ranks, and process reward claim requests.\n\n" +
                        "3. Payment & Claim Data:\nAll coin transactions and withdrawal requests are strictly recorded for ledger integrity. We never sell your personal data to any third party.\n\n" +
                        "4. Account Security:\nDevice integrity and screenshot protection mechanisms are active within the platform to maintain secure gameplay."
                }
            )

            // The 10dp gaps between rows are separate Spacers because each SettingsRowItem has a
            // fixed 54dp height and carries no outer margin of its own.
            Spacer(modifier = Modifier.height(10.dp))

            // Like the other rows, this handler sets the title first and then the content in the
            // same event callback. Both writes land before the next recomposition, so the dialog
            // appears once, with both values present.
            SettingsRowItem(
                icon = "📜",
                title = "Terms & Conditions",
                onClick = {
                    activePolicyTitle = "Terms & Conditions"
                    activePolicyContent = "Welcome to KheloMitra. By using this application, you agree to the following terms:\n\n" +
                        "1. Age Requirement:\nYou must be at least 18 years of age to register and participate in quiz contests on KheloMitra.\n\n" +
                        "2. Coin System:\n" +
                        "- Purchased Coins: Coins deposited for participating in cash quiz contests.\n" +
                        "- Winning Coins: Prize coins earned by winning quiz contests. Minimum 300 Winning Coins required for claim requests.\n" +
                        "- Bonus Coins: Rewarded for welcome signup and daily login streaks.\n\n" +
                        "3. Fair Play Policy:\nAny use of automated scripts, multiple accounts, cheating, or abusive behavior will result in immediate disqualification and account termination.\n\n" +
                        "4. Dispute Resolution:\nKheloMitra management holds final authority in determining quiz winner disputes and reward distribution."
                }
            )

            Spacer(modifier = Modifier.height(10.dp))

            // The icon is written as Unicode escape sequences and is passed unchanged to
            // SettingsRowItem, which draws it as plain Text.
            SettingsRowItem(
                icon = "\uD83D\uDEE1\uFE0F",
                title = "Responsible Gaming",
                onClick = {
                    activePolicyTitle = "Responsible Gaming"
                    activePolicyContent = "KheloMitra promotes a safe, enjoyable, and responsible skill-based gaming environment.\n\n" +
                        "1. Skill-Based Entertainment:\nKheloMitra quizzes test speed, accuracy, and knowledge. Please play responsibly and within your financial limits.\n\n" +
                        "2. Daily Limits:\nFree practice rooms are provided daily to help players improve their skills without financial commitments.\n\n" +
                        "3. Self-Control:\nWe encourage players to take regular breaks and never treat gaming as an alternative to primary income."
                }
            )

            // Keeps the same 10dp rhythm between policy rows.
            Spacer(modifier = Modifier.height(10.dp))

            // The body is a fixed string literal joined with +, and it holds no dynamic values. In
            // the dialog, "\n\n" produces the blank line between paragraphs.
            SettingsRowItem(
                icon = "\u2139\uFE0F",
                title = "About KheloMitra",
                onClick = {
                    activePolicyTitle = "About KheloMitra"
                    activePolicyContent = "KheloMitra v2.0\n" +
                        "The Ultimate Real-Time Esports Quiz Arena.\n\n" +
                        "Challenge fellow quiz enthusiasts in Cricket, General Knowledge, and Mega Contests. Win real rewards, track your rank, and celebrate your victories!\n\n" +
                        "Support & Contact:\n" +
                        "Email: support@quizarena.example\n" +
                        "Website: https://quizarena.example"
                }
            )

            // The larger 48dp gap sets the logout button apart from the policy list. In the
            // button's modifier chain, clip comes before background so the translucent red fill
            // follows the 16dp corners. The border uses the same shape, and the transparent
            // container colour lets that modifier background show through.
            Spacer(modifier = Modifier.height(48.dp))

            // Logout from device
            Button(
                onClick = onLogoutClicked,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0x22EF4444))
                    .border(1.5.dp, ErrorRed, RoundedCornerShape(16.dp)),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
            ) {
                // The label reuses ErrorRed so that it matches the border drawn around the button.
                Text(
                    "🚪 Logout from Device",
                    color = ErrorRed,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }

        // Policy details popup
        if (activePolicyTitle != null && activePolicyContent != null) {
            // Dialog draws in its own window above the screen even though it is declared inside
            // the Box. onDismissRequest runs on a back press or an outside tap under the default
            // dialog properties. Clearing both states makes the surrounding if false, so the
            // dialog leaves composition.
            Dialog(
                onDismissRequest = {
                    activePolicyTitle = null
                    activePolicyContent = null
                }
            ) {
                // Clip and border share the 20dp shape, so the gold outline traces the same
                // rounded corners the card content is cut to.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .border(1.dp, GoldPrimary, RoundedCornerShape(20.dp)),
                    colors = CardDefaults.cardColors(containerColor = CardBackground)
                ) {
                    // Here padding comes before verticalScroll, unlike the screen column. The 20dp
                    // inset stays fixed while long policy text scrolls inside it, so text never
                    // runs against the card border.
                    Column(
                        modifier = Modifier
                            .padding(20.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The elvis fallback is needed because Kotlin cannot smart-cast a property
                        // delegated with "by". The enclosing null check therefore does not narrow
                        // activePolicyTitle to String; in practice the fallback never shows, since
                        // this branch runs only when both values are non-null.
                        Text(
                            text = activePolicyTitle ?: "",
                            color = GoldPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black
                        )

                        Spacer(modifier = Modifier.height(14.dp))

                        // A lineHeight of 20sp on 13.5sp text adds extra leading, which keeps the
                        // multi-paragraph policy bodies readable.
                        Text(
                            text = activePolicyContent ?: "",
                            color = TextPrimary,
                            fontSize = 13.5.sp,
                            lineHeight = 20.sp
                        )

                        // Spaces the confirm button away from the end of the body text; it scrolls
                        // with the text rather than being pinned.
                        Spacer(modifier = Modifier.height(20.dp))

                        // The container colour is transparent, so PrimaryGradient from the
                        // modifier chain shows through. Clip comes before background so the
                        // gradient follows the 12dp corners.
                        Button(
                            onClick = {
                                activePolicyTitle = null
                                activePolicyContent = null
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(46.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(PrimaryGradient),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)
                        ) {
                            // The label uses the screen background colour to stay readable on the
                            // purple gradient.
                            Text("Understood", color = BackgroundDark, fontSize = 14.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one fixed-height 54dp policy row as a bordered card, with the icon and title grouped on
 * the left and a ">" marker on the right. The whole card is the touch target. Because clickable
 * comes after clip in the modifier chain, the press ripple is cut to the 16dp rounded shape
 * instead of showing square corners. Text longer than the row is not wrapped into extra height,
 * because the height is fixed.
 */
@Composable
fun SettingsRowItem(
    icon: String,
    title: String,
    onClick: () -> Unit
) {
    // CardBackground matches the dialog card's colour, so rows and popup share one surface tone.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, CardBorder, RoundedCornerShape(16.dp))
            .clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = CardBackground)
    ) {
        // The outer Row uses SpaceBetween to push the ">" marker to the right edge. The inner Row
        // keeps the icon and title together on the left.
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The inner Row uses Start arrangement, so the icon and title pack tightly, with only
            // the 14dp spacer between them.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The icon is any string drawn as text at 18sp; no image is loaded.
                Text(icon, fontSize = 18.sp)
                Spacer(modifier = Modifier.width(14.dp))
                Text(
                    text = title,
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The ">" marker is plain text with no click handler of its own, so taps on it reach
            // the card's clickable.
            Text(
                text = ">",
                color = TextMuted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
