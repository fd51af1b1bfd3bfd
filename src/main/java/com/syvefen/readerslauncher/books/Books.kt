/*
 * Imports books into app storage and keeps each slot's book, reading position and app. Books holds
 * a BooksState in a StateFlow, read from books.json when created and written back on each update,
 * so callers observe changes and they last across restarts. importInto copies the picked document,
 * parses it once to check it and take its title, and only then replaces the slot. book() parses
 * the stored file again on every call. Plain text becomes one chapter. EPUB is followed from
 * container.xml to the OPF, its manifest, spine and table of contents using regexes and
 * Html.fromHtml.
 */
package com.syvefen.readerslauncher.books

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.text.Html
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A book opened into a side slot: its [title], the imported [file], and the reading position. */
@Serializable
data class BookSlot(val title: String, val file: String, val chapter: Int = 0, val offset: Int = 0)

/** A parsed book: chapters of plain text. */
class Book(val title: String, val chapters: List<Chapter>) {
    class Chapter(val title: String, val text: String)
}

/** The two side slots' books and apps, kept on disk as JSON; imported files live in filesDir/books. */
class Books(private val context: Context) {
    private val file = File(context.filesDir, "books.json")
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A missing or unreadable file starts from an empty BooksState; ignoreUnknownKeys lets extra
     * fields through.
     */
    private val current = MutableStateFlow(
        runCatching { json.decodeFromString(BooksState.serializer(), file.readText()) }.getOrDefault(BooksState())
    )
    val state: StateFlow<BooksState> = current

    /**
     * The flow changes before the file is written, so observers see the change even if the write
     * then throws.
     */
    private fun update(change: (BooksState) -> BooksState) {
        val next = change(current.value)
        current.value = next
        file.writeText(json.encodeToString(BooksState.serializer(), next))
    }

    /**
     * Copies the list with index [i] replaced; [i] must be within the list's size, or it throws.
     */
    private fun <T> List<T>.with(i: Int, v: T) = toMutableList().also { it[i] = v }

    /**
     * Copies the book at [uri] into app storage and opens it in slot [slotIndex]. EPUB and plain
     * text are read; any other kind fails with [UnsupportedBookException].
     */
    fun importInto(slotIndex: Int, uri: Uri): Result<BookSlot> = runCatching {
        // The name comes from DISPLAY_NAME. If the query fails or gives null, the last path
        // segment is used, or "".
        val name = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)!!
                .use { c -> c.moveToFirst(); c.getString(0)!! }
        }.getOrElse { uri.lastPathSegment ?: "" }
        // The extension decides first, so "Novel.EPUB" gives "epub". Otherwise the MIME type
        // decides, and "book.pdf" typed application/pdf throws UnsupportedBookException.
        val ext = name.substringAfterLast('.', "").lowercase().takeIf { it == "epub" || it == "txt" }
            ?: when (context.contentResolver.getType(uri)) {
                "application/epub+zip" -> "epub"
                "text/plain" -> "txt"
                else -> throw UnsupportedBookException(name)
            }
        val dir = File(context.filesDir, "books").apply { mkdirs() }
        // The time in the name keeps a re-import into the same slot from overwriting the file
        // still in use.
        val copy = File(dir, "$slotIndex-${System.currentTimeMillis()}.$ext")
        context.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        // A file that fails to parse is deleted and the error rethrown, leaving the slot as it
        // was.
        val book = runCatching { parse(copy, name.substringBeforeLast('.')) }.onFailure { copy.delete() }.getOrThrow()
        // The old file is deleted only after the new one parsed.
        current.value.slots.getOrNull(slotIndex)?.let { File(it.file).delete() }
        // A new slot starts at chapter 0, offset 0.
        BookSlot(book.title, copy.path).also { s -> update { it.copy(slots = it.slots.with(slotIndex, s)) } }
    }

    fun book(slot: BookSlot): Book = parse(File(slot.file), slot.title)

    /**
     * An empty slot stays empty; [slotIndex] must exist in the list.
     */
    fun savePosition(slotIndex: Int, chapter: Int, offset: Int) = update { s ->
        s.copy(slots = s.slots.with(slotIndex, s.slots[slotIndex]?.copy(chapter = chapter, offset = offset)))
    }

    fun slotApp(i: Int): SlotApp? = current.value.apps.getOrNull(i)

    fun setSlotApp(i: Int, app: SlotApp?) = update { it.copy(apps = it.apps.with(i, app)) }

    /** Empties slot [slotIndex] and deletes its imported file. */
    fun remove(slotIndex: Int) {
        current.value.slots.getOrNull(slotIndex)?.let { File(it.file).delete() }
        update { it.copy(slots = it.slots.with(slotIndex, null)) }
    }

    /**
     * The text path turns CRLF into LF and makes a single chapter named after [title].
     */
    private fun parse(f: File, title: String): Book =
        if (f.extension == "epub") epub(f, title)
        else f.readText().replace("\r\n", "\n").let { Book(title, listOf(Book.Chapter(title, it))) }

    /** container.xml → the OPF → the spine's XHTML as text; titles from the contents, else headings. */
    private fun epub(f: File, fallback: String): Book = ZipFile(f).use { zip ->
        fun read(path: String) = zip.getInputStream(zip.getEntry(path) ?: throw UnsupportedBookException(path))
            .use { it.readBytes().toString(Charsets.UTF_8) }
        // Finds a whitespace, then the name, "=", and the value up to the next quote. For `<item
        // id="c1" href="a.xhtml">` and "href" it gives "a.xhtml"; "id" does not match "idref".
        fun attr(tag: String, name: String) = Regex("\\s$name\\s*=\\s*[\"']([^\"']*)").find(tag)?.groupValues?.get(1)
        // Resolves relative to [from]'s folder, drops the fragment and percent-decoding. For
        // "OEBPS/content.opf" and "text/c1.xhtml#p2" it gives "OEBPS/text/c1.xhtml". With no
        // folder, File("", x) yields "/x", hence removePrefix.
        fun resolve(from: String, href: String) =
            File(File(from).parent ?: "", Uri.decode(href.substringBefore('#'))).normalize().path.removePrefix("/")
        // U+FFFC, the object replacement character, is removed and the result trimmed.
        fun plain(html: String) = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "").trim()

        // The first rootfile's full-path; if it is missing, !! throws, which fails the import.
        val opfPath = attr(read("META-INF/container.xml").substringAfter("<rootfile"), "full-path")!!
        val opf = read(opfPath)
        // Manifest items by id; an item without id is keyed by null.
        val items = Regex("<item\\s[^>]*>").findAll(opf).map { it.value }.associateBy { attr(it, "id") }
        // The nav document's "nav" property comes first; otherwise the spine's toc attribute names
        // the item.
        val tocItem = items.values.firstOrNull { attr(it, "properties")?.split(' ')?.contains("nav") == true }
            ?: attr(opf.substringAfter("<spine"), "toc")?.let { items[it] }
        val toc = mutableMapOf<String, String>()
        tocItem?.let { item ->
            val path = resolve(opfPath, attr(item, "href")!!)
            val doc = read(path)
            // An NCX pairs each navMap text with its content src. Otherwise the anchors are taken
            // between the first `toc"` and the next </nav>.
            val pairs = if (doc.contains("<navMap")) {
                Regex("(?s)<text>(.*?)</text>.*?<content[^>]*src=\"([^\"]*)\"").findAll(doc.substringAfter("<navMap"))
                    .map { it.groupValues[2] to it.groupValues[1] }
            } else {
                Regex("(?s)<a[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").findAll(doc.substringAfter("toc\"").substringBefore("</nav>"))
                    .map { it.groupValues[1] to it.groupValues[2] }
            }
            // Keys are resolved paths without fragments, so when several entries point into one
            // file, the first label wins.
            for ((href, label) in pairs) toc.putIfAbsent(resolve(path, href), plain(label))
        }
        // Spine order; an itemref whose idref is not in the manifest is skipped.
        val chapters = Regex("<itemref\\s[^>]*>").findAll(opf.substringAfter("<spine")).mapNotNull { ref ->
            val path = resolve(opfPath, attr(items[attr(ref.value, "idref")] ?: return@mapNotNull null, "href")!!)
            val xhtml = read(path)
            val text = plain(xhtml.substringAfter("<body").substringAfter('>').substringBefore("</body>"))
            // Chapters with no text after conversion are skipped.
            if (text.isBlank()) return@mapNotNull null
            val heading = Regex("(?s)<h[1-6][^>]*>(.*?)</h[1-6]>").find(xhtml)?.let { plain(it.groupValues[1]) }
            // The title is the contents label for this path, else the first non-blank h1 to h6,
            // else the first text line cut to 60 characters.
            Book.Chapter(toc[path] ?: heading?.takeIf { it.isNotBlank() } ?: text.lineSequence().first().take(60), text)
        }.toList()
        // A book with no text at all is rejected.
        if (chapters.isEmpty()) throw UnsupportedBookException(f.name)
        // Falls back to [fallback] when dc:title is missing or blank.
        val title = Regex("(?s)<dc:title[^>]*>(.*?)</dc:title>").find(opf)?.let { plain(it.groupValues[1]) }
        Book(title?.takeIf { it.isNotBlank() } ?: fallback, chapters)
    }
}
