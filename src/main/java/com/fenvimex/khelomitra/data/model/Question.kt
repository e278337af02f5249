package com.fenvimex.khelomitra.data.model

import com.google.firebase.database.IgnoreExtraProperties

// ============================================================
// A quiz question
// ============================================================

@IgnoreExtraProperties
data class Question(
    val id: String              = "",
    val questionText: String    = "",
    val options: List<String>   = emptyList(),
    // Index into options of the correct answer; -1 when unset
    val correctOptionIndex: Int = -1,
    val roomType: String        = "PRACTICE",
    val roomName: String        = "General Knowledge",
    val category: String        = "General Knowledge",
    val difficulty: String      = "MEDIUM",
    val isActive: Boolean       = true
)
