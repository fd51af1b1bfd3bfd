package com.syvefen.readerslauncher.apps

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.abs

/** Renders an app icon as a monochrome glyph tinted with the foreground colour. */
object MonoIcon {

    fun render(drawable: Drawable, sizePx: Int, foreground: Int, background: Int): ImageBitmap {
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        // API 33+ adaptive icons that ship a themed (monochrome) layer: use it directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && drawable is AdaptiveIconDrawable) {
            drawable.monochrome?.let { mono ->
                val tinted = mono.mutate()
                tinted.colorFilter = PorterDuffColorFilter(foreground, PorterDuff.Mode.SRC_IN)
                val o = (sizePx * 0.12f).toInt()
                // Bounds reach 12% past every edge, enlarging the layer; for sizePx = 100 they
                // span -12..112.
                tinted.setBounds(-o, -o, sizePx + o, sizePx + o)
                tinted.draw(canvas)
                return out.asImageBitmap()
            }
        }

        // Fallback: take the adaptive foreground layer; for adaptive icons, sample the background
        // color so we can keep only pixels that clearly differ from it.
        val fgDrawable: Drawable =
            (if (drawable is AdaptiveIconDrawable) drawable.foreground else null) ?: drawable
        val bgColor: Int? = if (drawable is AdaptiveIconDrawable && drawable.background != null) {
            val patch = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
            val bg = drawable.background.mutate()
            // The patch holds the centre 8×8 of a 12×12 render, so the layer's outer 2 px are
            // never sampled.
            bg.setBounds(-2, -2, 10, 10)
            bg.draw(Canvas(patch))
            var r = 0; var g = 0; var b = 0; var n = 0
            for (y in 0 until 8) for (x in 0 until 8) {
                val p = patch.getPixel(x, y)
                if (p ushr 24 >= 200) { r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF; n++ }
            }
            // Averages only when at least half of the 64 samples are near-opaque; otherwise the
            // colour stays unknown and the glyph path skips the background test.
            if (n >= 32) (0xFF shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n) else null
        } else null

        val fg = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val fgCanvas = Canvas(fg)
        val fgCopy = fgDrawable.mutate()
        if (drawable is AdaptiveIconDrawable) {
            // Draw the adaptive foreground layer enlarged past the canvas edges.
            val insetPx = -(sizePx * 0.18f).toInt()
            // insetPx is negative, so the layer spans 18% beyond each edge; sizePx = 100 gives bounds
            // -18..118.
            fgCopy.setBounds(insetPx, insetPx, sizePx - insetPx, sizePx - insetPx)
        } else {
            val insetPx = (sizePx * 0.08f).toInt()
            fgCopy.setBounds(insetPx, insetPx, sizePx - insetPx, sizePx - insetPx)
        }
        fgCopy.draw(fgCanvas)

        val px = IntArray(sizePx * sizePx)
        fg.getPixels(px, 0, sizePx, 0, 0, sizePx, sizePx)
        val rgb = foreground and 0x00FFFFFF

        // Decide: if the central area is almost fully opaque, the foreground is a filled badge;
        // otherwise it's a normal glyph and we keep its alpha.
        val margin = (sizePx * 0.15f).toInt()
        var opaque = 0
        var total = 0
        for (y in margin until sizePx - margin) for (x in margin until sizePx - margin) {
            total++
            if (px[y * sizePx + x] ushr 24 > 40) opaque++
        }
        // Counts as filled when at least 85% of the central square has alpha above 40; the zero
        // check covers an empty centre.
        val filled = (if (total == 0) 0f else opaque.toFloat() / total) >= 0.85f

        if (!filled) {
            // Glyph: keep strongly opaque pixels that differ from the background colour, tinted.
            for (i in px.indices) {
                val a = px[i] ushr 24
                px[i] = when {
                    a < 110 -> 0
                    // Pixels within 60 on every channel of the background colour are dropped.
                    bgColor != null && colorDistance(px[i], (bgColor shr 16) and 0xFF, (bgColor shr 8) and 0xFF, bgColor and 0xFF) <= 60 -> 0
                    else -> (a shl 24) or rgb
                }
            }
        } else {
            // Filled badge: unless the background colour is known, estimate the badge colour from
            // opaque pixels outside the central square (shrunk by a small ring), then keep glyph
            // pixels that differ from it.
            val ring = (sizePx * 0.06f).toInt().coerceAtLeast(1)
            val inner = margin + ring
            val outer = sizePx - margin - ring
            var r = 0L; var g = 0L; var b = 0L; var n = 0
            for (y in 0 until sizePx) for (x in 0 until sizePx) {
                val p = px[y * sizePx + x]
                if (p ushr 24 >= 200 && (x < inner || x >= outer || y < inner || y >= outer)) {
                    r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF; n++
                }
            }
            // Without a known background and with no opaque outer pixels, the badge colour falls
            // back to black.
            val bgr = if (bgColor != null) (bgColor shr 16) and 0xFF else if (n == 0) 0 else (r / n).toInt()
            val bgg = if (bgColor != null) (bgColor shr 8) and 0xFF else if (n == 0) 0 else (g / n).toInt()
            val bgb = if (bgColor != null) bgColor and 0xFF else if (n == 0) 0 else (b / n).toInt()
            for (i in px.indices) {
                val a = px[i] ushr 24
                if (a == 0) continue
                val d = colorDistance(px[i], bgr, bgg, bgb)
                // Alpha ramps with distance from the badge colour: d ≤ 40 clears the pixel, d ≥
                // 110 keeps its full alpha; e.g. d = 75 with a = 255 gives na = 127.
                val na = (((d - 40) / 70.0).coerceIn(0.0, 1.0) * a).toInt().coerceIn(0, 255)
                px[i] = if (na == 0) 0 else (na shl 24) or rgb
            }
        }
        fg.setPixels(px, 0, sizePx, 0, 0, sizePx, sizePx)
        canvas.drawBitmap(fg, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        return out.asImageBitmap()
    }

    /**
     * Returns the largest single-channel difference, 0..255, ignoring alpha.
     */
    private fun colorDistance(c: Int, r: Int, g: Int, b: Int): Int {
        val dr = abs(((c shr 16) and 0xFF) - r)
        val dg = abs(((c shr 8) and 0xFF) - g)
        val db = abs((c and 0xFF) - b)
        return maxOf(dr, dg, db)
    }
}
