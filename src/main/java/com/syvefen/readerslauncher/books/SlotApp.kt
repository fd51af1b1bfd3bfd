package com.syvefen.readerslauncher.books

import com.syvefen.readerslauncher.data.AppRef
import kotlinx.serialization.Serializable

// Link to an app. [asin] is the ASIN of the book associated with this app; empty when there is none.
@Serializable
data class SlotApp(val app: AppRef, val asin: String = "")
