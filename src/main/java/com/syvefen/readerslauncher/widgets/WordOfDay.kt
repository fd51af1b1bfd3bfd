package com.syvefen.readerslauncher.widgets

/** Mot du jour : le mot, son étiquette de nature (facultative) et son explication. */
data class WordOfDay(val word: String, val nature: String?, val text: String)
