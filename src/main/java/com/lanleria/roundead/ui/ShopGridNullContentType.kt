/*
 * A function object that maps every input to null, whatever is passed.
 */
package com.lanleria.roundead.ui

internal object ShopGridNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
