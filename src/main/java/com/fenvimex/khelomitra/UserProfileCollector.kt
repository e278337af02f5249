/*
 * Copies each non-null profile emission into the shared state. Null emissions are dropped, so the
 * last known profile is kept.
 */
package com.fenvimex.khelomitra

import androidx.compose.runtime.MutableState

import com.fenvimex.khelomitra.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

internal class UserProfileCollector(
    private val currentUser: MutableState<UserProfile?>
) : FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) {
        if (value != null) {
            currentUser.value = value
        }
    }
}
