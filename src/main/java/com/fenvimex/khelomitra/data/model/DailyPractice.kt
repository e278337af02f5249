/*
 * Records a date string and that day's count of free practice plays.
 */
package com.fenvimex.khelomitra.data.model

data class DailyPractice(
    val date: String = "",
    val playsUsed: Int = 0
)
