package com.fenvimex.khelomitra.data.repository

import com.fenvimex.khelomitra.data.model.QuizRoom

import kotlin.comparisons.compareValues

/**
 * Compares two quiz rooms based on their completion timestamp in descending order.
 */
class CompletedAtDescendingComparator : Comparator<QuizRoom> {
    override fun compare(a: QuizRoom, b: QuizRoom): Int {
        // Swapped arguments put the most recently completed room first.
        return compareValues(b.completedAt, a.completedAt)
    }
}
