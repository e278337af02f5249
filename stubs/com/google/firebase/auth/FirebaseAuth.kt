// In-memory stand-in for the Firebase Auth API (FirebaseAuth, FirebaseUser) used by this app's
// code. Nobody signs in through the stand-in, so there is never a current user.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? get() = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

abstract class FirebaseUser {
    abstract val uid: String
}
