package com.syvefen.readerslauncher.backup

import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.data.AppTile
import com.syvefen.readerslauncher.data.AppWidgetTile
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.data.CategoryTile
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.Tile
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The launcher's backup format: one JSON file carrying settings, Home, app labels
 * and calendar names.
 *
 * References are keys ("package/activity/userSerial"), which are device-bound, so on
 * import they are mapped to installed apps. See [resolve]/[prepare].
 */
object LauncherBackup {
    const val FORMAT = "readers-launcher-backup"
    const val VERSION = 1
    const val FILE_NAME = "readers-launcher-home.json"

    val json =
        Json {
            // Lets files that carry fields this build doesn't know decode anyway. Version gating
            // is left to the header check in [decode].
            ignoreUnknownKeys = true
            prettyPrint = true
            // Without this, `format` and `version`, which are only ever defaults, would not be
            // written. The file would then have no header, and [decode] would take it for a legacy
            // file or reject it as [Read.Foreign].
            encodeDefaults = true
        }

    @Serializable
    data class Backup(
        val format: String = FORMAT,
        val version: Int = VERSION,
        val exported: String = "",
        val launcher_version: String = "",
        val settings: Settings = Settings(),
        val home: HomeState = HomeState(),
        /** package → label, used to name apps that are missing on import. */
        val apps: Map<String, String> = emptyMap(),
        /** calendar tile id → calendar names (account + name); remapped on import. */
        val calendars: Map<String, List<CalendarName>> = emptyMap(),
    )

    /**
     * Settings record — values are stored by name. Keys missing from older backups
     * fall back to their defaults.
     */
    @Serializable
    data class Settings(
        val theme: String = "DARK",
        val font: String = "SANS",
        val textSize: String = "MEDIUM",
        val align: String = "LEFT",
        val doubleTapTheme: Boolean = true,
        val swipeDownNotifications: Boolean = true,
        val showStatusBar: Boolean = true,
        val haptics: Boolean = true,
        val autoRotate: Boolean = false,
        val doubleTapShortcuts: Boolean = true,
        val readerSp: Int = 0,
        val bookSerif: Boolean? = null,
    )

    /** A calendar by account and name instead of its device-bound id. */
    @Serializable
    data class CalendarName(val account: String, val name: String) {
        val key get() = "$account\u0000$name"
    }

    sealed class Read {
        data class Ok(val backup: Backup) : Read()

        data class TooNew(val version: Int) : Read()

        data object Foreign : Read()
    }

    fun encode(b: Backup): String = json.encodeToString(Backup.serializer(), b)

    /**
     * Decode with a migration path. Two shapes: (1) versioned backup (format header),
     * (2) legacy = bare HomeState JSON (recognized by "tiles"). Anything else isn't
     * ours → [Read.Foreign].
     */
    fun decode(text: String): Read {
        // Malformed text and top-level JSON that is not an object (array, number) both end up as
        // [Read.Foreign].
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return Read.Foreign
        // A `format` that is JSON null or not a primitive also yields null here, so such a file
        // takes the legacy path.
        val format = obj["format"]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
        if (format == null) return legacy(obj)
        if (format != FORMAT) return Read.Foreign
        // A version that is missing or not an Int means the file isn't ours.
        val version =
            obj["version"]?.let { runCatching { it.jsonPrimitive.intOrNull }.getOrNull() }
                ?: return Read.Foreign
        // Only strictly higher versions are unreadable; unknown fields are ignored.
        if (version > VERSION) return Read.TooNew(version)
        // Decode failures become [Read.Foreign] instead of reaching the caller.
        return try {
            Read.Ok(json.decodeFromJsonElement<Backup>(obj))
        } catch (_: SerializationException) {
            Read.Foreign
        } catch (_: IllegalArgumentException) {
            Read.Foreign
        }
    }

    /**
     * Legacy bare HomeState: Home only, no apps, no settings. Any failure to parse it
     * as HomeState means it is not ours → [Read.Foreign].
     */
    private fun legacy(obj: JsonObject): Read =
        if (!obj.containsKey("tiles")) {
            Read.Foreign
        } else {
            // Version 0 marks a legacy import. Any exception while decoding means the file is not
            // ours.
            runCatching { Read.Ok(Backup(version = 0, home = json.decodeFromJsonElement<HomeState>(obj))) }
                .getOrDefault(Read.Foreign)
        }

    /** All app references in Home (Tiles, More pages, Grid) — the basis for [missing]. */
    fun referencedApps(home: HomeState): List<AppRef> {
        // Insertion order is kept and duplicates across tiles, pages and grid collapse.
        val out = LinkedHashSet<AppRef>()

        fun walk(ts: List<Tile>) {
            ts.forEach {
                when (it) {
                    is AppTile -> {
                        out += it.app
                    }

                    is CategoryTile -> {
                        out += it.apps
                    }

                    else -> {}
                }
            }
        }
        walk(home.tiles)
        home.morePages.forEach { walk(it.tiles) }
        // Empty grid slots are null and are skipped.
        home.grid?.slots?.filterNotNull()?.let { out += it }
        return out.toList()
    }

    /** All widget tiles in Home; their providers are checked by [missing]. */
    fun widgetTiles(home: HomeState): List<AppWidgetTile> = home.allTiles.filterIsInstance<AppWidgetTile>()

    /**
     * Where this package is referenced in Home (app tile, category member, widget host
     * or grid slot): "home" | "category:<Name>" | "grid" | "widget".
     */
    fun placesOf(home: HomeState, pkg: String): List<String> {
        val out = LinkedHashSet<String>()
        home.allTiles.forEach {
            when (it) {
                is AppTile -> {
                    if (it.app.packageName == pkg) out += "home"
                }

                is CategoryTile -> {
                    if (it.apps.any { a -> a.packageName == pkg }) out += "category:${it.name}"
                }

                is AppWidgetTile -> {
                    if (packageOfProvider(it.provider) == pkg) out += "widget"
                }

                else -> {}
            }
        }
        // The grid is checked once, so "grid" appears at most once and after any tile places.
        if (home.grid?.slots?.any { it?.packageName == pkg } == true) out += "grid"
        return out.toList()
    }

    /** Package name of a widget `provider` component (`"pkg/cls"`, or a bare `"pkg"`). */
    fun packageOfProvider(provider: String): String = provider.substringBefore('/')

    data class MissingApp(
        val packageName: String,
        val label: String,
        /** Where the package is referenced (see [placesOf]). */
        val places: List<String>,
    )

    /** A widget in the backup whose provider is not installed now. */
    data class MissingWidget(
        val provider: String,
        val label: String,
        /** The provider's package is installed here; only the provider component is missing. */
        val packageInstalled: Boolean,
    )

    data class Missing(
        val apps: List<MissingApp>,
        val widgets: List<MissingWidget>,
    ) {
        val isEmpty get() = apps.isEmpty() && widgets.isEmpty()
    }

    /** App references of the import and widget providers, compared against what is installed. */
    fun missing(
        b: Backup,
        installed: List<AppRef>,
        providers: Set<String>,
    ): Missing {
        val installedPackages = installed.map { it.packageName }.toSet()
        val home = b.home
        // Collects package names rather than refs, so a package with several missing activities is
        // listed once.
        val missingApps = referencedApps(home).map { it.packageName }.distinct().filter { it !in installedPackages }
        // Every widget whose provider is not available, even if its package is installed.
        val missingWidgetTiles = widgetTiles(home).filter { it.provider.isNotBlank() && it.provider !in providers }
        val names =
            (missingApps + missingWidgetTiles.map { packageOfProvider(it.provider) }.filter { it !in installedPackages }).distinct()
        return Missing(
            apps = names.map { p ->
                // Without an exported label, fall back to a widget's label, then to the package name.
                val label = b.apps[p]
                    ?: missingWidgetTiles.firstOrNull { packageOfProvider(it.provider) == p }?.label?.takeIf { it.isNotBlank() }
                    ?: p
                MissingApp(p, label, placesOf(home, p))
            },
            widgets = missingWidgetTiles.map { MissingWidget(it.provider, it.label, packageOfProvider(it.provider) in installedPackages) },
        )
    }

    /**
     * Map a backup reference to an installed one: an exact match first; otherwise, within
     * the same package, the same activity with the same kind of user (`user >= 0` or not),
     * then any entry with the same kind of user, then the first entry of that package.
     */
    fun resolve(
        ref: AppRef,
        installed: List<AppRef>,
    ): AppRef? {
        // An exact match wins even if an entry of the same package appears earlier in the list.
        installed.firstOrNull { it == ref }?.let { return it }
        val sameApps = installed.filter { it.packageName == ref.packageName }
        if (sameApps.isEmpty()) return null
        // Compares only the sign class of `user`: 0 and 10 match each other, -1 does not match 0.
        val wantWork = ref.user >= 0
        return sameApps.firstOrNull { it.activity == ref.activity && (it.user >= 0) == wantWork }
            ?: sameApps.firstOrNull { (it.user >= 0) == wantWork }
            ?: sameApps.first()
    }

    private fun resolveIn(installed: List<AppRef>, ref: AppRef): AppRef? = resolve(ref, installed)

    /**
     * Adapt references for this device: in Tiles, on the More pages, in the Grid,
     * in hidden and in renames.
     */
    fun prepare(
        b: Backup,
        installed: List<AppRef>,
    ): HomeState {
        val home = b.home

        // Rename keys are ref keys; map them to the key of the resolved installed ref.
        val renames =
            home.renames
                .mapKeys { (k, _) -> keyToRef(k)?.let { resolveIn(installed, it) }?.key ?: k }

        fun clean(ts: List<Tile>): List<Tile> =
            ts.mapNotNull { t ->
                when (t) {
                    is AppTile -> {
                        // An app tile whose package is not installed is dropped. Category tiles
                        // stay even if they end up empty.
                        resolveIn(installed, t.app)?.let { t.copy(app = it) }
                    }

                    is CategoryTile -> {
                        // Two backup refs can resolve to the same installed ref, hence the
                        // `distinct`.
                        t.copy(apps = t.apps.mapNotNull { resolveIn(installed, it) }.distinct())
                    }

                    // Widget ids belong to the exporting device; the tile has to be bound again.
                    is AppWidgetTile -> {
                        t.copy(appWidgetId = -1)
                    }

                    // Calendar ids are device-bound: drop them and keep the names for remapping.
                    is CalendarTile -> {
                        val byName = b.calendars[t.id]
                        // A calendar tile with no exported names keeps its original ids.
                        if (byName != null) t.copy(calendarIds = emptyList(), calendarKeys = byName.map { it.key }) else t
                    }

                    else -> {
                        t
                    }
                }
            }

        val tiles = clean(home.tiles)
        val morePages =
            home.morePages.map { page ->
                page.copy(tiles = clean(page.tiles))
            }
        val grid =
            home.grid?.let { g ->
                g.copy(slots = g.slots.map { it?.let { r -> resolveIn(installed, r) } })
            }

        return home.copy(
            tiles = tiles,
            morePages = morePages,
            grid = grid,
            hidden = home.hidden.map { resolveIn(installed, it) ?: it }.distinct(),
            renames = renames,
        )
    }

    /** Remap an imported calendar list to local ones: by `account\0name` first, otherwise by name alone. */
    fun matchCalendars(
        keys: List<String>,
        available: List<Triple<Long, String, String>>,
    ): List<Long> =
        keys
            .mapNotNull { k ->
                val a = k.substringBefore('\u0000')
                // Without a NUL, `substringBefore` and `substringAfter` both return the whole key.
                // "Work" then acts as both account and name, so only the name fallback can
                // realistically match.
                val n = k.substringAfter('\u0000')
                (available.firstOrNull { it.second == a && it.third == n } ?: available.firstOrNull { it.third == n })?.first
            }.distinct()

    /** "pkg/Activity/user" back into an AppRef; the activity part may itself contain "/". */
    private fun keyToRef(key: String): AppRef? {
        // "com.a/.Main/0" gives ("com.a", ".Main", 0), and "com.a/x/y/10" gives activity "x/y".
        // Fewer than three parts, or a non-numeric last part, yields null.
        val parts = key.split('/')
        if (parts.size < 3) return null
        val user = parts.last().toLongOrNull() ?: return null
        return AppRef(parts.first(), parts.subList(1, parts.size - 1).joinToString("/"), user)
    }

    /** Store links for a package: market and F-Droid. */
    fun storeUris(pkg: String): List<String> = listOf("market://details?id=$pkg", "https://f-droid.org/packages/$pkg/")
}
