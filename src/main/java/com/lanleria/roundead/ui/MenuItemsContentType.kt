package com.lanleria.roundead.ui

/**
 * Maps an item index to the content type of the item at that index.
 */
internal class MenuItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
