/*
 * Maps a grid index to its item's content type through items.
 */
package com.lanleria.roundead.ui

internal class ShopGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
