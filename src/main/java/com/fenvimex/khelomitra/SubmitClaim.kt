package com.fenvimex.khelomitra

suspend fun MainActivity.submitClaim(
    phone: String,
    amount: Long,
    currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
) {
    val uid = currentUser.value?.uid ?: ""
    val result = userRepo.submitClaimRequest(uid, phone, amount)
    val success = result.first
    val message = result.second
    android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show()
}
