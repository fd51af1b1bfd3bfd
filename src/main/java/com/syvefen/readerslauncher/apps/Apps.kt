/*
 * Lists, labels and starts launcher activities across user profiles. Activities in this profile go
 * through PackageManager and ordinary intents. Activities in other profiles go through
 * LauncherApps, using the UserHandle found from the AppRef's serial number. installed() is the
 * shared listing that refs, label and recent build on. Most calls wrap the system in runCatching
 * and give null, an empty list, a toast or nothing instead of throwing. recent() reads
 * UsageStatsManager events, which need the access that usageAccess() checks.
 */
package com.syvefen.readerslauncher.apps

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.widget.Toast
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.AppRef

/**
 * The installed launcher activities of every user profile. An [AppRef]'s user is -1 for this
 * profile and the profile's serial number for the others (a work profile).
 */
class Apps(private val context: Context) {
    private val pm = context.packageManager
    private val launcherApps = context.getSystemService(LauncherApps::class.java)!!
    private val users = context.getSystemService(UserManager::class.java)!!

    /** One launcher activity with its label; [work] when it lives in another profile. */
    data class Entry(val ref: AppRef, val label: String, val work: Boolean)

    fun installed(): List<Entry> {
        /**
         * Own-profile entries are built without a user, so AppRef's default user applies.
         */
        val main = pm.queryIntentActivities(launcherIntent(), 0).map {
            Entry(AppRef(it.activityInfo.packageName, it.activityInfo.name), it.loadLabel(pm).toString(), false)
        }
        /**
         * Every profile except this one; the ref stores the profile's serial number, and userOf
         * turns it back into a handle.
         */
        val others = users.userProfiles.filter { it != Process.myUserHandle() }.flatMap { user ->
            val serial = users.getSerialNumberForUser(user)
            launcherApps.getActivityList(null, user).map {
                Entry(AppRef(it.componentName.packageName, it.componentName.className, serial), it.label.toString(), true)
            }
        }
        /**
         * Own-profile entries come first, so lookups by package below find them before
         * work-profile ones.
         */
        return main + others
    }

    fun refs(): List<AppRef> = installed().map { it.ref }

    /**
     * Tries PackageManager first. If that throws, for example because the app is gone or lives
     * only in another profile, it scans installed(). The last resort is the package name.
     */
    fun label(ref: AppRef): String =
        runCatching { pm.getActivityInfo(ComponentName(ref.packageName, ref.activity), 0).loadLabel(pm).toString() }
            .getOrNull() ?: installed().firstOrNull { it.ref == ref }?.label ?: ref.packageName

    /**
     * An unknown serial, such as that of a removed profile, falls back to this profile.
     */
    private fun userOf(ref: AppRef): UserHandle =
        if (ref.user < 0) Process.myUserHandle() else users.getUserForSerialNumber(ref.user) ?: Process.myUserHandle()

    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /** Starts the app; a toast says so when it is gone. */
    fun launch(ref: AppRef) {
        val cn = ComponentName(ref.packageName, ref.activity)
        runCatching {
            if (ref.user < 0) {
                // Throws when the activity no longer exists, so the toast is shown instead of a
                // failed start. NEW_TASK is needed because the context need not be an Activity.
                pm.getActivityInfo(cn, 0)
                context.startActivity(
                    launcherIntent().setComponent(cn)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                )
            } else {
                // Other profiles can only be started through LauncherApps with their UserHandle.
                launcherApps.startMainActivity(cn, userOf(ref), null, null)
            }
        }.onFailure { Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show() }
    }

    /**
     * In another profile, first{} throws when the activity is missing, and that becomes null.
     */
    fun icon(ref: AppRef): Drawable? = runCatching {
        if (ref.user < 0) pm.getActivityIcon(ComponentName(ref.packageName, ref.activity))
        else launcherApps.getActivityList(ref.packageName, userOf(ref)).first { it.componentName.className == ref.activity }.getIcon(0)
    }.getOrNull()

    /**
     * Asks for dynamic, manifest and pinned shortcuts. A null result or any exception, such as
     * when the launcher may not read shortcuts, yields an empty list.
     */
    fun shortcuts(ref: AppRef): List<ShortcutInfo> = runCatching {
        val q = LauncherApps.ShortcutQuery().setPackage(ref.packageName).setQueryFlags(
            LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST or
                LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED
        )
        launcherApps.getShortcuts(q, userOf(ref)).orEmpty()
    }.getOrDefault(emptyList())

    fun startShortcut(s: ShortcutInfo) {
        runCatching { launcherApps.startShortcut(s, null, null) }
            .onFailure { Toast.makeText(context, R.string.cannot_open_shortcut, Toast.LENGTH_SHORT).show() }
    }

    fun appInfo(ref: AppRef) {
        // Failures are ignored without a message.
        runCatching { launcherApps.startAppDetailsActivity(ComponentName(ref.packageName, ref.activity), userOf(ref), null, null) }
    }

    /** Whether the launcher may read usage stats (for recents). */
    fun usageAccess(): Boolean {
        // Only MODE_ALLOWED counts; MODE_DEFAULT and others mean no access.
        val ops = context.getSystemService(AppOpsManager::class.java)!!
        @Suppress("DEPRECATION")
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED
    }

    /** The launchable apps brought to the front in the last day, newest first; the launcher left out. */
    fun recent(): List<Entry> {
        val now = System.currentTimeMillis()
        // 86_400_000 ms is 24 hours back from now.
        val events = context.getSystemService(UsageStatsManager::class.java)!!.queryEvents(now - 86_400_000L, now)
        val last = mutableMapOf<String, Long>() // package → its latest resume (events come oldest first)
        val e = UsageEvents.Event()
        while (events.getNextEvent(e)) {
            // Only ACTIVITY_RESUMED events count, and a later event overwrites an earlier one, so
            // each package keeps its newest resume.
            if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) last[e.packageName] = e.timeStamp
        }
        val byPackage = installed().groupBy { it.ref.packageName }
        // Example: A resumed at 10:00 and B at 10:05 give B, A. The launcher's own package is
        // dropped, as is any package with no installed launcher entry. A package with several
        // entries shows only its first.
        return last.entries.sortedByDescending { it.value }
            .filter { it.key != context.packageName }
            .mapNotNull { byPackage[it.key]?.first() }
    }

    /**
     * For another profile's app, EXTRA_USER points the uninstaller at that profile.
     */
    fun uninstall(ref: AppRef) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_DELETE, Uri.parse("package:${ref.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .apply { if (ref.user >= 0) putExtra(Intent.EXTRA_USER, userOf(ref)) }
            )
        }
    }
}
