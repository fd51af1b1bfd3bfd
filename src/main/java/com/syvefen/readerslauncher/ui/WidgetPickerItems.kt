package com.syvefen.readerslauncher.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** List items of the widget picker that capture nothing. */
internal object WidgetPickerItems {
    /** Header of the built-in widgets section. */
    @JvmField
    internal var builtinHeader: @Composable LazyItemScope.() -> Unit = { BuiltinWidgetsHeader() }

    /** Rule above the system widgets section. */
    @JvmField
    internal var sectionRule: @Composable LazyItemScope.() -> Unit = { SectionRule() }

    /** Header of the system widgets section. */
    @JvmField
    internal var systemHeader: @Composable LazyItemScope.() -> Unit = { SystemWidgetsHeader() }
}
