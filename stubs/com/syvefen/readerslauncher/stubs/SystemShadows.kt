/*
 * Stand-in: the platform calls Robolectric leaves undone that Home makes, given to Robolectric
 * as shadows (`@Config(shadows = [...])`): LauncherApps.startShortcut and startAppDetailsActivity start
 * the shortcut's intent and the app's details screen as the system does, and
 * StatusBarManager.expandNotificationsPanel opens the shade ([shadeOpen]).
 */
package com.syvefen.readerslauncher.stubs

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.UserHandle
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowStatusBarManager

@Implements(LauncherApps::class)
class StartingLauncherApps : ShadowLauncherApps() {
    @Implementation
    override fun startShortcut(shortcut: ShortcutInfo, sourceBounds: Rect?, startActivityOptions: Bundle?) {
        RuntimeEnvironment.getApplication().startActivity(Intent(shortcut.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Implementation
    override fun startAppDetailsActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) {
        RuntimeEnvironment.getApplication().startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", component.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

@Implements(StatusBarManager::class)
class ShadeStatusBar : ShadowStatusBarManager() {
    @Implementation
    fun expandNotificationsPanel() { shadeOpen = true }

    companion object {
        @JvmStatic var shadeOpen = false

        @Resetter @JvmStatic fun closeShade() { shadeOpen = false }
    }
}
