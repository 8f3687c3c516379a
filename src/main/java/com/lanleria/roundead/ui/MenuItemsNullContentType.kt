package com.lanleria.roundead.ui

/**
 * Null for every item: all items share the null content type.
 */
internal data object MenuItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
