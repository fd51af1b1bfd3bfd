/*
 * A key function that returns null for every item it receives.
 */
package com.syvefen.readerslauncher.widgets

object ItemsNullKeyLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
