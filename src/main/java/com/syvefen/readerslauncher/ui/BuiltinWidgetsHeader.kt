/*
 * Draws the heading of the built-in widgets section, which the widget picker list shows, using
 * text from a string resource.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R

/** Header of the built-in widgets section. */
@Composable
internal fun BuiltinWidgetsHeader() {
    // Vertical padding is fixed at 10 dp, and horizontal padding uses rowPadH.
    Small(
        stringResource(R.string.widgets_builtin),
        Modifier.padding(horizontal = rowPadH, vertical = 10.dp),
    )
}
