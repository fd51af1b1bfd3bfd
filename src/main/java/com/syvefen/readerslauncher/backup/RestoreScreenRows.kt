/*
 * Holds the restore screen's fixed rows as reassignable composable lambdas, each written as item
 * content run inside a LazyItemScope and drawn as one Small text with row-level padding. The rows
 * share no state, so callers may place or swap them in any order.
 */
package com.syvefen.readerslauncher.backup

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.rowPadH

/** Fixed list items shown on the restore screen. */
internal object RestoreScreenRows {
    /**
     * Chained padding adds up: rowPadH on both sides, then 14 dp above and 2 dp below, keeping the
     * heading close to the rows that follow.
     */
    internal var missingAppsHeading: @Composable LazyItemScope.() -> Unit = {
        Small(
            stringResource(R.string.restore_missing),
            Modifier.padding(horizontal = rowPadH).padding(top = 14.dp, bottom = 2.dp),
        )
    }

    /**
     * Same 14 dp top and 2 dp bottom spacing as missingAppsHeading, so both notes space alike.
     */
    internal var missingWidgetsHeading: @Composable LazyItemScope.() -> Unit = {
        Small(
            stringResource(R.string.restore_widgets_gone),
            modifier = Modifier.padding(horizontal = rowPadH).padding(top = 14.dp, bottom = 2.dp),
        )
    }

    /**
     * Uses an even 10 dp above and below instead of the heading spacing, since this note stands
     * alone rather than heading other rows.
     */
    internal var allInstalledNote: @Composable LazyItemScope.() -> Unit = {
        Small(
            stringResource(R.string.restore_all_there),
            modifier = Modifier.padding(horizontal = rowPadH, vertical = 10.dp)
        )
    }

    /**
     * Has 18 dp top padding and no bottom padding, and is cut off after 12 lines.
     */
    internal var restoreExplanation: @Composable LazyItemScope.() -> Unit = {
        Small(
            stringResource(R.string.restore_explain),
            modifier = Modifier.padding(horizontal = rowPadH).padding(top = 18.dp),
            maxLines = 12
        )
    }
}
