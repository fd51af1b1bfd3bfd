/*
 * Draws the small dimmed heading for the calendar choice section. Its text is the calendar_choose
 * string, with the same horizontal padding as list rows.
 */
package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.ReaderColors
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.rowPadH

internal class CalendarChooseItem(private val colors: ReaderColors) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The 22dp top gap sets this heading well apart from the rows above it, while the 4dp
        // bottom gap keeps it close to the rows it introduces.
        Small(
            stringResource(R.string.calendar_choose),
            Modifier
                .padding(horizontal = rowPadH)
                .padding(top = 22.dp, bottom = 4.dp),
            colors.dim
        )
    }
}
