/*
 * Lists the two alignments a value can take: left or centered.
 */
package com.syvefen.readerslauncher.data

enum class Align { LEFT, CENTER }
