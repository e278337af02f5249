package com.fenvimex.khelomitra

import android.content.Context
import android.content.Intent

internal fun shareRoomInvite(context: Context, roomId: String, title: String, isPrivate: Boolean, password: String) {
    val shareText = buildString {
        append("🎮 Play & Win on Khelo Mitra!\n\n")
        append("🏆 Arena: $title\n")
        append("🔑 Room Code: $roomId\n")
        // The password line appears only for private rooms with a non-blank password, so a public
        // room invite never carries one.
        if (isPrivate && password.isNotBlank()) {
            append("🔒 Room Password: $password\n")
        }
        append("\nJoin now to compete for 300 Winning Coins!")
    }
    val sendIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, shareText)
        putExtra(Intent.EXTRA_SUBJECT, "Khelo Mitra Room Invite")
        type = "text/plain"
    }
    // The chooser makes the user pick the target app for each share.
    val shareIntent = Intent.createChooser(sendIntent, "Share Room Code")
    context.startActivity(shareIntent)
}
