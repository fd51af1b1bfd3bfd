/*
 * An enum of three font options with no further data.
 */
package com.syvefen.readerslauncher.data

enum class FontChoice { SERIF, SANS, MONO }
