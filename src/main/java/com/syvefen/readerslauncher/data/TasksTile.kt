package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The open tasks of list [listId] of the task source [source]. */
@Serializable @SerialName("tasks")
data class TasksTile(
    override val id: String = newId(),
    val listId: String = "",
    val listTitle: String = "",
    val source: String = "",
) : Tile()
