package com.syvefen.readerslauncher.widgets

// Default item lambda for lazy lists: every item maps to null.
internal object NullKey : (Int) -> Any? {
    /**
     * Ignores the index, so every item gets a null key.
     */
    override fun invoke(index: Int): Any? = null
}
