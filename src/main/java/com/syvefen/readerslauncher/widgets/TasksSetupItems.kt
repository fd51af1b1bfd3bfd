package com.syvefen.readerslauncher.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.Rule
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.rowPadH

// List item with setup help for the tasks tile, followed by a rule.
internal val TasksSetupHelpItem: @Composable LazyItemScope.() -> Unit = {
    Small(
        stringResource(R.string.tasks_setup_help),
        Modifier.padding(horizontal = rowPadH, vertical = 12.dp),
        maxLines = 8,
    )
    Rule()
}

// Separator item in the tasks list.
internal val TasksDividerItem: @Composable LazyItemScope.() -> Unit = {
    Rule(Modifier.padding(top = 8.dp))
}
