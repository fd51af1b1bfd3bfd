/*
 * Makes new ids from random UUID strings; each shown tile defaults its id to one.
 */
package com.syvefen.readerslauncher.data

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()
