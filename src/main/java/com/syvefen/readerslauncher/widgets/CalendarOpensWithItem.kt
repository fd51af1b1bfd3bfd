/*
 * Draws the small dimmed heading above the choice of calendar app. Its text is the
 * calendar_opens_with string, with row-aligned horizontal padding.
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

internal class CalendarOpensWithItem(private val colors: ReaderColors) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Its 10dp top gap is smaller than the 22dp and 18dp gaps of the other headings, so it
        // sits closer to the rows above.
        Small(
            stringResource(R.string.calendar_opens_with),
            Modifier
                .padding(horizontal = rowPadH)
                .padding(top = 10.dp, bottom = 4.dp),
            colors.dim
        )
    }
}
