/*
 * Draws the heading of the system widgets section, which the widget picker list shows, using text
 * from a string resource.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R

/** Header of the system widgets section. */
@Composable
internal fun SystemWidgetsHeader() {
    // The padding matches the built-in header: rowPadH horizontally and 10 dp vertically.
    Small(
        stringResource(R.string.widgets_system),
        Modifier.padding(horizontal = rowPadH, vertical = 10.dp),
    )
}
