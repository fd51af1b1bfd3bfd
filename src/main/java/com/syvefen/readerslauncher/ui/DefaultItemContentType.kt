package com.syvefen.readerslauncher.ui

// Default content type for list items: none.
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
