/*
 * A content-type function that returns null for every item it receives.
 */
package com.syvefen.readerslauncher.widgets

object ItemsNullContentTypeLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
