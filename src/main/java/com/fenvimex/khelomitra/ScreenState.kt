/*
 * Lists every screen the activity can show; MainActivity's when block switches on the current
 * value, starting from SPLASH.
 */
package com.fenvimex.khelomitra

enum class ScreenState {
    SPLASH,
    LOGIN,
    OTP,
    PROFILE_SETUP,
    HOME,
    CREATE_QUIZ,
    ROOM_DETAILS,
    WAITING_LOBBY,
    QUIZ_STARTING,
    QUESTION,
    RESULT_SUBMITTED,
    LIVE_STATS,
    LEADERBOARD,
    WINNER_CELEBRATION,
    COINS_CREDITED,
    WALLET,
    TRANSACTIONS,
    CLAIM_REQUESTS,
    PROFILE,
    MY_STATS,
    QUIZ_HISTORY,
    SETTINGS
}
