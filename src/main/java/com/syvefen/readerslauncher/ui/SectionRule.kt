package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Rule above the system widgets section. */
@Composable
internal fun SectionRule() {
    // Gap above only; the header below brings its own 10dp.
    Rule(Modifier.padding(top = 8.dp))
}
