package com.syvefen.readerslauncher.data

import kotlinx.serialization.Serializable

/** A row of app slots. */
@Serializable
data class Grid(
    val columns: Int = 5,
    /** null = empty slot. */
    val slots: List<AppRef?> = List(5) { null },
) {
    // An index past the list also gives null, the same as an empty slot.
    fun slot(i: Int): AppRef? = slots.getOrNull(i)

    /** Returns a copy with slot [i] set, padding the list to at least five slots first. */
    fun withSlot(i: Int, app: AppRef?): Grid {
        val mutable = slots.toMutableList()
        // Padding is to five whatever columns holds: three slots, withSlot(4) pads to five;
        // withSlot(7) still throws.
        while (mutable.size < 5) mutable.add(null)
        mutable[i] = app
        return copy(slots = mutable)
    }
}
