/*
 * Click handler for a task source row. An installed source becomes the chosen one; otherwise the
 * user is sent to get the app.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

internal class TaskSourceAction(
    val isInstalled: Boolean,
    val source: TaskSource,
    val scope: LazyItemScope,
    val chosen: MutableState<TaskSource?>,
    val granted: MutableState<Boolean>,
    val context: Context
) : () -> Unit {

    override fun invoke() {
        if (isInstalled) {
            chosen.value = source
            // granted copies source.ready at the moment of selection and is not refreshed here
            // afterwards.
            granted.value = source.ready
        } else if (source is TasksOrgSource) {
            source.openStore()
        } else {
            // A failure to start the activity is caught and ignored, so the tap then does nothing.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://projects.example/tasks-android"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
