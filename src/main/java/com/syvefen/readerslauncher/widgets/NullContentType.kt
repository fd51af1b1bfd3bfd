/*
 * Content-type lambda for lazy lists that gives null for every index.
 */
package com.syvefen.readerslauncher.widgets

internal object NullContentType : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
