/*
 * Shows a word of the day from Littre as a two-line home tile and as a full screen. Both load
 * Littre.today on the IO dispatcher into a produceState value that starts as null. The tile shows
 * a placeholder until that value arrives, and a tap either pushes Screen.Word or opens the Littré
 * app. The screen runs its own load and does not share the tile's result.
 */
package com.syvefen.readerslauncher.widgets

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.ui.LocalTypo
import com.syvefen.readerslauncher.ui.Nav
import com.syvefen.readerslauncher.ui.Page
import com.syvefen.readerslauncher.ui.Rule
import com.syvefen.readerslauncher.ui.ScreenTitle
import com.syvefen.readerslauncher.ui.Screen
import com.syvefen.readerslauncher.ui.Small
import com.syvefen.readerslauncher.ui.T
import com.syvefen.readerslauncher.ui.TextRow
import com.syvefen.readerslauncher.ui.rowPadH
import com.syvefen.readerslauncher.ui.rowPadV
import com.syvefen.readerslauncher.ui.widgetTwoLineHeight

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WordTileView(nav: Nav, onLongPress: () -> Unit) {
    val ctx = LocalContext.current
    // Clé à la demi-heure : le mot du jour est relu au plus une fois par
    // demi-heure (et au changement de date).
    val now = rememberNow()
    // The load restarts when the date string or the half-hour bucket changes: now values of
    // 5_399_999 and 5_400_000 give keys 2 and 3. The state itself is not keyed, so the previous
    // word stays shown while the new load runs.
    val day = produceState<WordOfDay?>(null, LocalDate.now().toString(), now / 1_800_000) {
        value = withContext(Dispatchers.IO) { Littre.today(ctx) }
    }.value
    // Toujours en minuscules sur la tuile.
    val word = day?.word?.lowercase()
        ?: if (Littre.isInstalled(ctx)) "…" else "Le Littré"  // Le Littré reste en français
    // This source is paired with indication = null, so a press draws no ripple.
    val src = remember { MutableInteractionSource() }
    // A long press always goes to onLongPress. A tap opens the word screen only once a word has
    // loaded.
    Column(
        modifier = Modifier.fillMaxWidth()
            .height(widgetTwoLineHeight())  // hauteur unique des tuiles deux lignes
            .combinedClickable(interactionSource = src, indication = null,
                onLongClick = onLongPress,
                // Pas de données : on renvoie à l'app plutôt que d'afficher un écran vide.
                onClick = { if (day != null) nav.push(Screen.Word) else Littre.open(ctx) })
            .padding(horizontal = rowPadH,
                vertical = rowPadV),
        verticalArrangement = Arrangement.Center,
    ) {
        T(word, maxLines = 1)
        Small(stringResource(R.string.widget_word), maxLines = 1)
    }
}

@Composable
fun WordScreen(nav: Nav, app: App) {
    val ctx = LocalContext.current; val ty = LocalTypo.current
    // Without keys, the word is read once each time this screen enters composition. Unlike the
    // tile, it does not refresh if the date changes while the screen is open.
    val day = produceState<WordOfDay?>(null) {
        value = withContext(Dispatchers.IO) { Littre.today(ctx) }
    }.value
    // System back pops the stack, as the title's back arrow does.
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            ScreenTitle(stringResource(R.string.widget_word), onBack = { nav.pop() })
            // Weight 1 lets the body scroll inside the leftover height, which keeps the rule and
            // the open row pinned at the bottom.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = rowPadH, vertical = 20.dp),
                Arrangement.Top, Alignment.Start) {
                // The loading text stays shown while day is null, including when Littre.today
                // returns null.
                if (day == null) Small(stringResource(R.string.reader_loading))
                else {
                    T(day.word, size = ty.big * 0.7f, lineHeightScale = 1.1f)
                    // The word's nature is optional and is skipped when absent.
                    day.nature?.let { Small(it, Modifier.padding(top = 4.dp), maxLines = 2) }
                    Rule(Modifier.padding(vertical = 16.dp))
                    T(day.text, size = ty.title, lineHeightScale = 1.4f)
                }
            }
            Rule()
            TextRow(stringResource(R.string.open_in_littre), size = ty.title,
                onClick = { Littre.open(ctx) })
        }
    }
}
