package com.syvefen.readerslauncher.widgets

import android.location.Location
import android.location.LocationManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Demande la position actuelle au fournisseur donné et la renvoie via une coroutine ;
 *  renvoie null si la demande elle-même échoue. */
suspend fun LocationManager.awaitCurrentLocation(provider: String): Location? =
    suspendCancellableCoroutine { cont ->
        val ok = runCatching {
            // The callback runs directly on the thread that delivers it, so no thread is left
            // behind; the isActive check prevents resuming twice or after cancellation. The
            // delivered location may be null.
            getCurrentLocation(
                provider, null, Runnable::run,
            ) { loc -> if (cont.isActive) cont.resume(loc) }
        }.isSuccess
        // If the request throws, for example without permission, the caller gets null instead of
        // hanging.
        if (!ok && cont.isActive) cont.resume(null)
    }
