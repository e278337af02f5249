/*
 * Adapts an (index, player) key function into an index-only key by looking up items[index].
 */
package com.fenvimex.khelomitra.ui.screens

import com.fenvimex.khelomitra.data.model.PlayerInRoom

internal class ItemKeyLambda(
    private val key: (Int, PlayerInRoom) -> Any,
    private val items: List<PlayerInRoom>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
