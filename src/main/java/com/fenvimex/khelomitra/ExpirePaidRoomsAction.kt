/*
 * Runs the room repository's paid-room expiry check, passing along the user repository.
 */
package com.fenvimex.khelomitra

internal class ExpirePaidRoomsAction(
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        activity.quizRoomRepo.checkAndExpirePaidRooms(activity.userRepo)
    }
}
