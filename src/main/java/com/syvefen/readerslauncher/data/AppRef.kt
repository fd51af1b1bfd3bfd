package com.syvefen.readerslauncher.data

import kotlinx.serialization.Serializable

// The app a tile points at. [activity] is the activity to open; [user] is the serial number of the
// user profile the app belongs to (-1 for this profile). [key] combines all three into one identifier.
@Serializable
data class AppRef(val packageName: String, val activity: String, val user: Long = -1L) {
    /**
     * Getter without backing field, so never serialized; "a", "b", user -1 give "a/b/-1".
     */
    val key: String get() = "$packageName/$activity/$user"
}
