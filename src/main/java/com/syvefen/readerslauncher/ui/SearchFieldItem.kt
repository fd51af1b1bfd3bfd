/*
 * Renders a search field as a lazy-list item bound to a caller-owned MutableState: the field shows
 * its text and writes each edit back, so anything reading queryState sees the query.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerslauncher.R

internal class SearchFieldItem(
    private val queryState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Reading value here subscribes this item, so each edit recomposes it with the new text.
        val query = queryState.value
        val onQueryChange = remember {
            { v: String -> queryState.value = v }
        }
        ReaderTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .padding(horizontal = rowPadH, vertical = 6.dp),
            placeholder = stringResource(R.string.search),
        )
    }
}
