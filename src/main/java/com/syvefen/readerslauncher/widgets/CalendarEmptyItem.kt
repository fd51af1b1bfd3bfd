package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.rowPadH

// List item shown when the calendar has no events.
internal val CalendarEmptyItem: @Composable LazyItemScope.() -> Unit = {
    Small(
        stringResource(R.string.calendar_none),
        Modifier.padding(horizontal = rowPadH, vertical = 8.dp),
    )
}
