/*
 * Adapts an (index, player) span function into the grid's scope-and-index span callback, fetching
 * items[index] so each cell's span can depend on its player.
 */
package com.fenvimex.khelomitra.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.fenvimex.khelomitra.data.model.PlayerInRoom

internal class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, PlayerInRoom) -> GridItemSpan,
    private val items: List<PlayerInRoom>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, index, items[index])
}
