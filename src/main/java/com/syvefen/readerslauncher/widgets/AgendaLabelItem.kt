/*
 * Draws a small dimmed section label in the agenda list, using the horizontal padding that list
 * rows use. The label text comes from a string resource id.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.ui.ReaderColors
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.rowPadH

internal class AgendaLabelItem(
    private val label: Int,
    private val colors: ReaderColors
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Small(
            stringResource(label),
            Modifier
                .padding(horizontal = rowPadH)
                .padding(top = 18.dp, bottom = 4.dp),
            colors.dim
        )
    }
}
