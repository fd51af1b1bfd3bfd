/*
 * A content-type function that returns null for any value.
 */
package com.syvefen.readerslauncher.ui

private object DefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
