package com.fenvimex.khelomitra.ui.screens

import com.fenvimex.khelomitra.data.model.PlayerInRoom

internal class ItemContentTypeLambda(
    private val items: List<PlayerInRoom>
) : (Int) -> Any? {
    /**
     * An out-of-range index still throws, since the lookup runs before null is returned.
     */
    override fun invoke(index: Int): Any? {
        // The item is looked up, but the content type is always null.
        items[index]
        return null
    }
}
