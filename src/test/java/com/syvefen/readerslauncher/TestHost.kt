/*
 * Registers installed apps with Robolectric's package manager so the launcher's app queries find
 * them, and gives the tests the running App.
 */
package com.syvefen.readerslauncher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.syvefen.readerslauncher.data.AppRef
import org.robolectric.Shadows.shadowOf

/** The host's part in the tests: apps installed through Robolectric's package manager. */
object TestHost {
    /**
     * Looked up on each access, so every test sees the application of its own Robolectric run.
     */
    val app: App get() = ApplicationProvider.getApplicationContext()

    /** Installs [pkg] with one launcher activity labelled [label]. */
    fun installApp(pkg: String, label: String, activity: String = "$pkg.Main"): AppRef {
        val pm = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; enabled = true }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        val info = ActivityInfo().apply {
            packageName = pkg; name = activity; nonLocalizedLabel = label; applicationInfo = appInfo; exported = true; enabled = true
        }
        pm.addOrUpdateActivity(info)
        // The MAIN/LAUNCHER filter is what makes the activity appear in a launcher query; without
        // it the package is installed but not listed.
        pm.addIntentFilterForActivity(
            ComponentName(pkg, activity),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        // The ref carries the package and the activity name, which tests compare against started
        // intents.
        return AppRef(pkg, activity)
    }
}
