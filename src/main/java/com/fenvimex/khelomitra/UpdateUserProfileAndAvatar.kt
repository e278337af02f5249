package com.fenvimex.khelomitra

suspend fun MainActivity.updateUserProfileAndAvatar(uid: String, fullName: String, username: String, gender: String, dob: String, avatarUrl: String, avatarIndex: Int) {
    // Profile fields are written first; the avatar update runs only if this call returns without
    // throwing.
    userRepo.updateProfile(uid, fullName, username, gender, dob)
    userRepo.updateAvatar(uid, avatarUrl, avatarIndex, false)
}
