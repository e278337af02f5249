package com.fenvimex.khelomitra

suspend fun MainActivity.purchaseCoins(
    amount: Long,
    price: String,
    currentUser: androidx.compose.runtime.MutableState<com.fenvimex.khelomitra.data.model.UserProfile?>,
) {
    val uid = currentUser.value?.uid ?: ""
    val success = userRepo.purchaseCoins(uid, amount, price)
    if (success) {
        android.widget.Toast.makeText(this, "$amount Coins added successfully!", android.widget.Toast.LENGTH_SHORT).show()
    }
}
