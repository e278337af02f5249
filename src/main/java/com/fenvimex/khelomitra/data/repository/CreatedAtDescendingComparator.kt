package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.QuizRoom

import kotlin.comparisons.compareValues

/**
 * Compares two quiz rooms based on their creation timestamp in descending order.
 */
class CreatedAtDescendingComparator : Comparator<QuizRoom> {
    override fun compare(a: QuizRoom, b: QuizRoom): Int {
        // Swapped arguments put the newest room first.
        return compareValues(b.createdAt, a.createdAt)
    }
}
