package com.syvefen.readerslauncher.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.text.TextPaint
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvefen.readerslauncher.App
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.books.Book
import com.syvefen.readerslauncher.books.BookSlot
import com.syvefen.readerslauncher.books.SlotApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The reader's text size when Settings.readerSp is 0. */
private const val READER_SP = 20

/**
 * Side slot [slot]'s book page: the book one page at a time (a tap on the right half turns forward,
 * on the left back; a long-press or the bottom row opens the menu), or, with no book, the offer to
 * open a book file or to use an app instead.
 */
@Composable
fun BookScreen(nav: Nav, app: App, slot: Int) {
    val books by app.books.state.collectAsState()
    val bookSlot = books.slots.getOrNull(slot)
    val scope = rememberCoroutineScope()
    val importing = remember { mutableStateOf(false) }
    val importError = remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(), BookPickerCallback(scope, importing, importError, app, slot)
    )
    val openBook = { pick.launch(arrayOf("application/epub+zip", "text/plain", "*/*")) }
    // Reset with the file, so a new book never shows with the old one's chapters.
    val loaded = remember(bookSlot?.file) { mutableStateOf<Result<Book>?>(null) }
    LaunchedEffect(bookSlot?.file) {
        if (bookSlot != null) loaded.value = withContext(Dispatchers.IO) { loadBook(app, bookSlot) }
    }
    BackHandler { nav.pop() }
    val t = LocalTypo.current
    Page {
        val book = loaded.value?.getOrNull()
        if (importing.value || (bookSlot != null && loaded.value == null)) {
            Small(stringResource(R.string.reader_loading), Modifier.windowInsetsPadding(WindowInsets.systemBars).padding(rowPadH))
        } else if (bookSlot != null && book != null && !importError.value) {
            key(bookSlot.file) { Reader(nav, app, slot, bookSlot, book, openBook) }
        } else {
            Column(Modifier.fillMaxSize()) {
                ScreenTitle(stringResource(if (slot == 0) R.string.book_slot_left else R.string.book_slot_right), { nav.pop() })
                TextRow(
                    stringResource(R.string.reader_open_book),
                    secondary = stringResource(R.string.reader_hint_formats), size = t.title, onClick = openBook,
                )
                if (importError.value || loaded.value?.isFailure == true) {
                    TextRow(stringResource(R.string.reader_unsupported), size = t.title)
                }
                TextRow(
                    stringResource(R.string.reader_or_app),
                    secondary = stringResource(R.string.reader_or_app_hint), size = t.title,
                ) {
                    // The same picker as the settings' side row; back to where this page came from.
                    nav.push(Screen.Apps(PickMode.Single { ref ->
                        nav.pop()
                        app.books.setSlotApp(slot, SlotApp(ref))
                        nav.pop()
                    }))
                }
            }
        }
    }
}

@Composable
private fun Reader(nav: Nav, app: App, slot: Int, start: BookSlot, book: Book, openBook: () -> Unit) {
    val settings by app.prefs.settings.collectAsState()
    val window = LocalContext.current.findActivity()?.window
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(window)
    }
    val chapter = remember { mutableStateOf(start.chapter.coerceIn(0, book.chapters.lastIndex)) }
    // The character to show: the saved offset, then the start of each page turned to (a new layout keeps it).
    val wantedChar = remember { mutableStateOf(start.offset) }
    val page = remember { mutableStateOf(0) }
    var menu by remember { mutableStateOf(false) }
    var area by remember { mutableStateOf(IntSize.Zero) }
    val fg = LocalColors.current.fg
    val typeface = LocalFontFamilyResolver.current.resolve(if (settings.bookSerif) Serif else Sans).value as Typeface
    val sp = if (settings.readerSp > 0) settings.readerSp else READER_SP
    val px = with(LocalDensity.current) { sp.sp.toPx() }
    val layout = remember(chapter.value, area, px, typeface, fg) {
        if (area == IntSize.Zero) null else {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).also { it.typeface = typeface; it.textSize = px; it.color = fg.toArgb() }
            layoutChapter(book.chapters[chapter.value].text, paint, area.width, area.height)
                .also { clampReaderPage(it, wantedChar, page) }
        }
    }
    LaunchedEffect(layout, page.value) {
        if (layout == null) return@LaunchedEffect
        if (layout.pageFor(wantedChar.value) != page.value || wantedChar.value == Int.MAX_VALUE) {
            wantedChar.value = layout.pageStartChar(page.value)
        }
        savePagePosition(layout, app, slot, page, chapter, wantedChar)
    }
    fun turn(forward: Boolean) {
        val pages = layout?.pageCount ?: return
        when {
            forward && page.value < pages - 1 -> page.value++
            forward && chapter.value < book.chapters.lastIndex -> { wantedChar.value = 0; chapter.value++ }
            !forward && page.value > 0 -> page.value--
            !forward && chapter.value > 0 -> { wantedChar.value = Int.MAX_VALUE; chapter.value-- }
        }
    }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
        Canvas(
            Modifier.weight(1f).fillMaxWidth()
                .pointerInput(layout) {
                    detectTapGestures(onLongPress = { menu = true }) { turn(it.x > size.width / 2) }
                }
                .padding(horizontal = rowPadH, vertical = 16.dp)
                .onSizeChanged { area = it }
        ) {
            val l = layout ?: return@Canvas
            val top = l.pageTop(page.value)
            drawIntoCanvas { c ->
                c.nativeCanvas.save()
                c.nativeCanvas.clipRect(0f, 0f, size.width, (l.pageBottom(page.value) - top).toFloat())
                c.nativeCanvas.translate(0f, -top.toFloat())
                l.layout.draw(c.nativeCanvas)
                c.nativeCanvas.restore()
            }
        }
        if (layout != null) {
            Small(
                book.chapters[chapter.value].title + " · " +
                    stringResource(R.string.page_n_of_m, page.value + 1, layout.pageCount),
                Modifier.fillMaxWidth().noRippleClickable { menu = true }.padding(horizontal = rowPadH, vertical = 10.dp),
                maxLines = 1,
            )
        }
    }
    if (menu) {
        TextMenu(
            book.title,
            listOf(
                MenuItem(stringResource(R.string.reader_menu_chapters)) { nav.push(Screen.Chapters(slot)) },
                MenuItem(stringResource(R.string.reader_menu_larger)) { app.prefs.readerSp = (sp + 2).coerceAtMost(48) },
                MenuItem(stringResource(R.string.reader_menu_smaller)) { app.prefs.readerSp = (sp - 2).coerceAtLeast(10) },
                MenuItem(stringResource(R.string.reader_menu_open)) { openBook() },
                MenuItem(stringResource(R.string.reader_menu_remove)) { app.books.remove(slot) },
                MenuItem(stringResource(R.string.reader_menu_home)) { nav.home() },
            ),
            onDismiss = { menu = false },
        )
    }
}

/** The chapters of slot [slot]'s book; a tap opens one at its start (ChapterOpenAction). */
@Composable
fun ChaptersScreen(nav: Nav, app: App, slot: Int) {
    val bookSlot = app.books.state.collectAsState().value.slots.getOrNull(slot)
    val book by produceState<Book?>(null) {
        value = bookSlot?.let { withContext(Dispatchers.IO) { loadChapterBook(app, it) } }
    }
    BackHandler { nav.pop() }
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.reader_menu_chapters), { nav.pop() })
            val items = book?.chapters?.withIndex()?.toList().orEmpty()
            val row = ChapterItemContent(items, bookSlot?.chapter, app, slot, nav)
            LazyColumn(contentPadding = PaddingValues(bottom = listBottom(32.dp))) {
                // The row is called as a composable member: a composable function type can't be its supertype at run time.
                items(
                    items.size,
                    ChapterKeyFunction({ (it as IndexedValue<*>).index }, items),
                    ChapterContentTypeFunction({ null }, items),
                ) { row(this, it) }
            }
        }
    }
}

/** A book file chosen for slot [slotIndex]: imports it; no file, nothing happens. */
internal fun onBookUriPicked(
    scope: CoroutineScope,
    importing: MutableState<Boolean>,
    importError: MutableState<Boolean>,
    app: App,
    slotIndex: Int,
    uri: Uri?,
) {
    if (uri == null) return
    importing.value = true
    scope.launch { importBook(app, slotIndex, uri, importing, importError) }
}
