package com.syvefen.readerslauncher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.data.AppTile
import com.syvefen.readerslauncher.data.AppWidgetTile
import com.syvefen.readerslauncher.data.AttentionTile
import com.syvefen.readerslauncher.data.BookTile
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.data.CategoryTile
import com.syvefen.readerslauncher.data.ClockTile
import com.syvefen.readerslauncher.data.FoodTile
import com.syvefen.readerslauncher.data.ListenTile
import com.syvefen.readerslauncher.data.MindfulTile
import com.syvefen.readerslauncher.data.NightTile
import com.syvefen.readerslauncher.data.NotesTile
import com.syvefen.readerslauncher.data.RecorderTile
import com.syvefen.readerslauncher.data.TasksTile
import com.syvefen.readerslauncher.data.Tile
import com.syvefen.readerslauncher.data.WeatherTile
import com.syvefen.readerslauncher.data.WordTile

/** Horizontal padding of every row. */
val rowPadH = 28.dp

/** Base vertical padding of a row. */
val rowPadV = 20.dp

/** Width of a text row (an app or category tile) in grid cells. */
const val TEXT_ROW_CELLS = 2

/** Base text in the theme's font and weight; size, color and alignment default
 *  to the theme's tile size, foreground color and text alignment. */
@Composable
fun T(
    text: String,
    modifier: Modifier = Modifier,
    size: TextUnit = LocalTypo.current.tile,
    color: Color = LocalColors.current.fg,
    align: TextAlign = LocalTypo.current.textAlign,
    maxLines: Int = Int.MAX_VALUE,
    lineHeightScale: Float = 1.25f,
) {
    // The line height scales with the size: 20.sp at the default 1.25 gives 25.sp. Text beyond
    // maxLines is cut with an ellipsis.
    val typo = LocalTypo.current
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(
            color = color,
            fontSize = size,
            fontWeight = typo.weight,
            fontFamily = typo.family,
            textAlign = align,
            lineHeight = size * lineHeightScale,
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/** Subdued secondary text (captions, clocks, hints). */
@Composable
fun Small(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalColors.current.dim,
    maxLines: Int = 2,
    align: TextAlign = LocalTypo.current.textAlign,
) {
    // Small text defaults to two lines before the ellipsis, not unlimited.
    T(
        text = text,
        modifier = modifier,
        size = LocalTypo.current.small,
        color = color,
        align = align,
        maxLines = maxLines,
    )
}

/** A 1-dp rule in the theme's rule color (or a custom one). */
@Composable
fun Rule(modifier: Modifier = Modifier, color: Color = LocalColors.current.rule) {
    // drawRect with no size fills the whole 1.dp-high canvas.
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        drawRect(color)
    }
}

/** A clickable surface with no ripple. `enabled = false` is a no-op so
 *  non-interactive rows can share the same code path. */
fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    this.then(
        Modifier.clickable(
            interactionSource = MutableInteractionSource(),
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
    )

/** A single full-width text row. [selected] inverts (fg fill / bg text); a
 *  [secondary] line sits below in dim. A null [onClick] is non-interactive. */
@Composable
fun TextRow(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    secondary: String? = null,
    size: TextUnit = LocalTypo.current.tile,
    onClick: (() -> Unit)? = null,
) {
    val p = LocalColors.current
    val bg = if (selected) p.fg else Color.Transparent
    val fg = if (selected) p.bg else p.fg
    // On an inverted row the dim color would sit on the fg fill, so the secondary line uses the bg
    // color at 60% alpha instead.
    val secondaryFg = if (selected) p.bg.copy(alpha = 0.6f) else p.dim
    // The background and click handler come before the padding, so the padded area is also filled
    // and tappable.
    Column(
        modifier
            .fillMaxWidth()
            .background(bg)
            .then(if (onClick != null) Modifier.noRippleClickable(onClick = onClick) else Modifier)
            .padding(horizontal = rowPadH, vertical = rowPadV * 0.7f)
    ) {
        // The primary and secondary lines are each capped at one line, so every row has a fixed
        // height for a given size.
        T(text, size = size, color = fg, maxLines = 1)
        if (secondary != null) {
            Small(secondary, color = secondaryFg, maxLines = 1)
        }
    }
}

/** The top bar of a screen: a back arrow and the title, optionally with a
 *  trailing action, over a rule. */
@Composable
fun ScreenTitle(
    title: String,
    onBack: (() -> Unit)?,
    trailing: String? = null,
    onTrailing: (() -> Unit)? = null,
) {
    val p = LocalColors.current
    Row(
        Modifier
            .fillMaxWidth()
            // Keep the title below the status bar.
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = rowPadH, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the trailing action to the far end. The back arrow and the title share
        // one click area, so tapping the title also goes back.
        Row(
            Modifier
                .weight(1f)
                .then(if (onBack != null) Modifier.noRippleClickable(onClick = onBack) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                T("←", size = LocalTypo.current.title, color = p.dim, align = TextAlign.Start)
                // The Spacer has zero height, and its horizontal padding of 8.dp on each side
                // makes a 16.dp gap between the arrow and the title.
                Spacer(Modifier.height(0.dp).padding(horizontal = 8.dp))
            }
            T(title, size = LocalTypo.current.title, color = p.dim, align = TextAlign.Start, maxLines = 1)
        }
        if (trailing != null) {
            T(
                trailing,
                modifier = if (onTrailing != null) Modifier.noRippleClickable(onClick = onTrailing) else Modifier,
                size = LocalTypo.current.title,
                align = TextAlign.End,
            )
        }
    }
    // The rule is emitted beside the Row rather than inside it, so ScreenTitle produces two
    // children and needs a Column-like parent to stack them.
    Rule()
}

/** A page background that fills the screen with the theme's bg. */
@Composable
fun Page(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(LocalColors.current.bg)) {
        content()
    }
}

/** A plain text menu sheet at the bottom: a 1-dp rule at the top edge, an
 *  optional title, every item a tappable [TextRow] (primary text, optionally with
 *  a dim secondary line), then an optional footer. A tap outside or back
 *  dismisses. */
@Composable
fun TextMenu(
    title: String?,
    items: List<MenuItem>,
    onDismiss: () -> Unit,
    footer: List<MenuItem> = emptyList(),
) {
    val p = LocalColors.current
    BackHandler(onBack = onDismiss)
    Box(
        Modifier
            .fillMaxSize()
            .background(p.bg.copy(alpha = 0.6f))
            .noRippleClickable(onClick = onDismiss),
    ) {
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(p.bg)
                .noRippleClickable { } // swallow taps so they don't dismiss
                // Lift the sheet above the navigation bar.
                .windowInsetsPadding(WindowInsets.navigationBars),
        ) {
            Rule(color = p.fg) // the sheet's top edge
            if (title != null) {
                Small(title, Modifier.padding(horizontal = rowPadH).padding(top = 14.dp, bottom = 2.dp), maxLines = 1)
            }
            // Only the items and the footer scroll. The top rule and the title stay fixed above
            // them.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (item in items) {
                    // The menu is dismissed before the item's action runs. Every item, including
                    // an inert one, closes the menu when tapped.
                    TextRow(item.label, secondary = item.secondary, onClick = {
                        onDismiss()
                        item.action()
                    })
                }
                if (footer.isNotEmpty()) {
                    // The rule separates the footer from the items. The footer rows use the title
                    // size.
                    Rule(Modifier.padding(vertical = 6.dp))
                    for (item in footer) {
                        TextRow(item.label, secondary = item.secondary, size = LocalTypo.current.title, onClick = {
                            onDismiss()
                            item.action()
                        })
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** A single-line text prompt: the title, the field, a rule, then a
 *  [Cancel | OK] row. OK shows inverted while the text isn't blank and submits
 *  the trimmed text; a blank text is not submitted. A tap outside or back
 *  cancels. */
@Composable
fun TextPrompt(
    title: String,
    initial: String = "",
    okLabel: String = stringResource(R.string.action_ok),
    keyboardType: KeyboardType = KeyboardType.Text,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
) {
    val p = LocalColors.current
    // The state is keyed on nothing, so [initial] is read only on the first composition. A later
    // change to it does not reset the field.
    val field = remember { mutableStateOf(initial) }
    val fieldFocus = remember { FocusRequester() }
    BackHandler(onBack = onCancel)
    // Open with the keyboard up: request focus as the prompt appears.
    LaunchedEffect(Unit) { fieldFocus.requestFocus() }
    // The background and click handler come before the inset padding, so the scrim and
    // tap-to-cancel area cover the whole screen. Only the centered sheet is kept clear of the bars
    // and the keyboard.
    Box(
        Modifier
            .fillMaxSize()
            .background(p.bg.copy(alpha = 0.6f))
            .noRippleClickable(onClick = onCancel) // tap outside cancels
            // Keep the sheet clear of the status bar, the navigation bar and
            // the keyboard.
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .imePadding(),
    ) {
        Column(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .background(p.bg)
                .noRippleClickable { }, // swallow taps so they don't cancel
        ) {
            Rule(color = p.fg)
            Small(title, Modifier.padding(horizontal = rowPadH).padding(top = 14.dp))
            ReaderTextField(
                value = field.value,
                onValueChange = { field.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = rowPadH, vertical = 10.dp)
                    .focusRequester(fieldFocus),
                imeAction = ImeAction.Done,
                onDone = { if (field.value.isNotBlank()) onDone(field.value.trim()) },
                keyboardType = keyboardType,
            )
            Rule()
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // The two boxes have equal weight, so Cancel and OK each take half the width.
                Box(Modifier.weight(1f)) {
                    TextRow(stringResource(R.string.action_cancel), onClick = onCancel)
                }
                Box(Modifier.weight(1f)) {
                    TextRow(
                        okLabel,
                        selected = field.value.isNotBlank(),
                        onClick = {
                            if (field.value.isNotBlank()) onDone(field.value.trim())
                        },
                    )
                }
            }
            Rule(color = p.fg)
        }
    }
}

/** The editable input rendered to match [T] / [TextRow]: no decoration and no
 *  ripple, taking the ambient colors and typography (font, weight, size). While
 *  empty it shows [placeholder] in the dim color. Any IME action fires
 *  [onDone]. */
@Composable
fun ReaderTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = "",
    imeAction: ImeAction = ImeAction.Search,
    onDone: () -> Unit = {},
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    val p = LocalColors.current
    val typo = LocalTypo.current
    // No textAlign is set, so the field stays start-aligned whatever the theme's alignment is. The
    // placeholder is forced to Start to line up with it.
    val textStyle = TextStyle(
        color = p.fg,
        fontSize = typo.tile,
        fontWeight = typo.weight,
        fontFamily = typo.family,
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        singleLine = true,
        cursorBrush = SolidColor(p.fg),
        keyboardOptions = KeyboardOptions(imeAction = imeAction, keyboardType = keyboardType),
        keyboardActions = KeyboardActions(onAny = { onDone() }),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn under the inner field in the same Box, so the cursor
                // starts over the placeholder text. A null placeholder shows as empty.
                if (value.isEmpty()) {
                    T(placeholder.orEmpty(), color = p.dim, align = TextAlign.Start)
                }
                inner()
            }
        },
    )
}

/** Vertical breathing room between rows. */
@Composable
fun VSpace(height: Dp) = Spacer(Modifier.height(height))

/** One grid cell's height: half a tile text line plus the row padding. The
 *  fixed widget heights below are measured in these cells. */
@Composable
fun cellHeight(): Dp {
    val typo = LocalTypo.current
    val density = LocalDensity.current
    // The line height is the tile size times 1.25, the same scale [T] uses by default, converted
    // to dp at the current density and font scale. For example, a 20.sp tile size at font scale 1
    // gives a 25.dp line, half of which is 12.5.dp; adding rowPadV gives a 32.5.dp cell, so a
    // two-line widget is 97.5.dp tall.
    return with(density) { (typo.tile * 1.25f).toDp() / 2 } + rowPadV
}

/** Width of a tile in grid cells: app and category tiles take a text row, the
 *  fixed widgets three or four cells (six for weather with both chart and five days),
 *  hosted app widgets their own count. */
fun tileCells(tile: Tile): Int = when (tile) {
    is AppWidgetTile -> tile.cellCount()
    is AppTile, is CategoryTile -> TEXT_ROW_CELLS
    is WordTile, is CalendarTile, is TasksTile, is BookTile, is NotesTile,
    is MindfulTile, is FoodTile, is NightTile, is AttentionTile,
    is RecorderTile, is ListenTile -> 3
    is ClockTile -> 4
    is WeatherTile -> if (tile.chart && tile.fiveDays) 6 else 4
}

/** Height of a two-line fixed widget: three cells. */
@Composable
fun widgetTwoLineHeight(): Dp = cellHeight() * 3

/** Height of a tall fixed widget: four cells. */
@Composable
fun widgetTallHeight(): Dp = cellHeight() * 4


/** The app's shortcuts as a text menu, with 'Open' in the footer. An app that
 *  exposes none shows a single inert line. */
@Composable
fun ShortcutsMenu(app: App, ref: AppRef, title: String, onDismiss: () -> Unit) {
    // Queried once per ref.
    val shortcuts = remember(ref) { app.apps.shortcuts(ref) }
    val items = if (shortcuts.isEmpty()) {
        // An app with no shortcuts still gets one line so the menu is never empty. Its action does
        // nothing, and tapping it only dismisses the menu.
        listOf(MenuItem(stringResource(R.string.shortcuts_none), action = {}))
    } else {
        // One line per shortcut, in the exposed order; a dim secondary line
        // shows the long label when it differs from the short one.
        shortcuts.map { s ->
            MenuItem(
                s.shortLabel?.toString() ?: s.longLabel?.toString() ?: s.id,
                secondary = s.longLabel?.toString()?.takeIf { it != s.shortLabel?.toString() },
                action = { app.apps.startShortcut(s) },
            )
        }
    }
    // The footer always offers 'Open', whether or not the app has shortcuts.
    TextMenu(title = title, items = items, onDismiss = onDismiss, footer = listOf(
        MenuItem(stringResource(R.string.menu_open), action = { app.apps.launch(ref) }),
    ))
}

/** A haptic tick for a keypress, gated by the Haptics setting. */
@Composable
fun rememberTick(): () -> Unit {
    val haptics = LocalHapticFeedback.current
    val enabled = LocalHaptics.current
    // The lambda is rebuilt only when the Haptics setting changes. While the setting is off,
    // calling it does nothing.
    return remember(enabled) {
        {
            if (enabled) {
                // LongPress is the feedback type used for the keypress tick.
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        }
    }
}
