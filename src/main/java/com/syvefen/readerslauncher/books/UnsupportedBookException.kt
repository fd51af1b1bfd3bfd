package com.syvefen.readerslauncher.books

// Signals a book that this reader can't open.
class UnsupportedBookException(message: String) : Exception(message)
