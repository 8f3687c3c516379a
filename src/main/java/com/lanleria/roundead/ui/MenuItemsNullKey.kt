package com.lanleria.roundead.ui

/**
 * Null for every item lets the lazy list fall back to its position-based default.
 */
internal data object MenuItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
