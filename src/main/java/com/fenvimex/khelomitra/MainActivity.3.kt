package com.fenvimex.khelomitra

import androidx.activity.ComponentActivity
import com.fenvimex.khelomitra.data.model.UserProfile
import com.fenvimex.khelomitra.data.repository.UserRepository
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    lateinit var userRepo: UserRepository

    fun checkExistingSession(
        activity: MainActivity,
        currentUser: androidx.compose.runtime.MutableState<UserProfile?>,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>
    ) {
        val cached = activity.userRepo.getCachedUserProfile()
        val isRegisteredMarked = cached?.isProfileCompleted == true
        val hasActualData = !cached?.fullName.isNullOrBlank() && !cached?.username.isNullOrBlank()
        // A cached profile counts as ready if it is flagged complete, or if both fullName and
        // username are non-blank, even when the flag was never set.
        val isProfileReady = isRegisteredMarked || hasActualData

        // Being logged in with a cached profile that isn't ready goes to profile setup; being
        // logged in without any cached profile falls through to login.
        if (activity.userRepo.isUserLoggedIn() && cached != null && isProfileReady) {
            // The completed flag is forced only on the in-memory copy; the cached session is not
            // rewritten here.
            currentUser.value = cached.copy(isProfileCompleted = true)
            currentScreen.value = ScreenState.HOME
        } else if (activity.userRepo.isUserLoggedIn() && cached != null) {
            currentUser.value = cached
            currentScreen.value = ScreenState.PROFILE_SETUP
        } else {
            currentScreen.value = ScreenState.LOGIN
        }
    }

    fun onOtpRequested(
        mobileNumber: androidx.compose.runtime.MutableState<String>,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>,
        enteredMobile: String
    ) {
        mobileNumber.value = enteredMobile
        currentScreen.value = ScreenState.OTP
    }

    fun startOtpRequest(
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        activity: MainActivity,
        mobileNumber: androidx.compose.runtime.MutableState<String>,
        currentUser: androidx.compose.runtime.MutableState<UserProfile?>,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>
    ) {
        coroutineScope.launch {
            sendOtpCode(activity, mobileNumber, currentUser, currentScreen)
        }
    }

    fun navigateToProfile(
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>
    ) {
        currentScreen.value = ScreenState.PROFILE
    }

    fun saveProfile(
        activity: MainActivity,
        coroutineScope: kotlinx.coroutines.CoroutineScope,
        mobileNumber: androidx.compose.runtime.MutableState<String>,
        currentUser: androidx.compose.runtime.MutableState<UserProfile?>,
        currentScreen: androidx.compose.runtime.MutableState<ScreenState>,
        fullName: String,
        username: String,
        gender: String,
        dob: String,
        avatarUrl: String,
        avatarIndex: Int
    ) {
        // Falls back to the stored profile's number when no number was entered
        val cleanPhone = mobileNumber.value.trim().replace("+91", "").replace(" ", "").ifEmpty {
            currentUser.value?.phoneNumber?.trim()?.replace("+91", "")?.replace(" ", "") ?: ""
        }
        // An existing non-empty uid is kept; otherwise it derives from the cleaned phone, e.g.
        // "+91 98765 43210" gives "user_9876543210", or just "user_" when no number is found.
        val finalUid = currentUser.value?.uid?.takeIf { it.isNotEmpty() } ?: ("user_" + cleanPhone)

        val updatedProfile = (currentUser.value ?: UserProfile()).copy(
            uid = finalUid,
            phoneNumber = cleanPhone,
            fullName = fullName,
            username = username,
            gender = gender,
            dob = dob,
            avatarUrl = avatarUrl,
            avatarIndex = avatarIndex,
            isSuperAdmin = false,
            isProfileCompleted = true
        )

        // State and the local session are updated before the server call, so the toast and screen
        // change happen even if that call later fails.
        currentUser.value = updatedProfile
        activity.userRepo.saveSession(updatedProfile)
        currentScreen.value = ScreenState.PROFILE
        android.widget.Toast.makeText(activity, "Profile Saved!", android.widget.Toast.LENGTH_SHORT).show()

        coroutineScope.launch {
            saveProfileToServer(activity, finalUid, fullName, username, gender, dob, avatarUrl, avatarIndex)
        }
    }

}
