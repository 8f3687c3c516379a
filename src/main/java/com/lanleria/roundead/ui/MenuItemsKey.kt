package com.lanleria.roundead.ui

/**
 * Maps an item index to the key of the item at that index.
 */
private class MenuItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
