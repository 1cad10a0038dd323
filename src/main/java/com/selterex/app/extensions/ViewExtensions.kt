package com.selterex.app.extensions

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.selterex.app.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/*
 * View helpers of the app: inflating a child into its parent, compound drawables, score text and
 * a click guard.
 */

/** Inflates [res] with [parent]'s layout params, adds it to [parent] and returns the new child. */
fun inflateView(inflater: LayoutInflater, @LayoutRes res: Int, parent: ViewGroup): View =
    inflater.inflate(res, parent, false).also { parent.addView(it) }

/**
 * inflateView as an extension of the inflater.
 */
fun LayoutInflater.inflateInto(@LayoutRes res: Int, parent: ViewGroup): View = inflateView(this, res, parent)

/** As [inflateView], typed as the layout's root view [T]. */
inline fun <reified T : View> inflate(inflater: LayoutInflater, @LayoutRes res: Int, parent: ViewGroup): T =
    inflateView(inflater, res, parent) as T

/**
 * Replaces one relative compound drawable (0 start, 2 end) and keeps the other three. With
 * [keepBounds] a drawable keeps the bounds it was given (its intrinsic size if it has none);
 * otherwise it is drawn at its intrinsic size.
 */
private fun TextView.setCompoundDrawableAt(index: Int, drawable: Drawable?, keepBounds: Boolean) {
    drawable?.let {
        // A compound drawable is drawn at its bounds, so one with empty bounds would not show.
        // Such a drawable gets its intrinsic size.
        if (!keepBounds || it.bounds.isEmpty) it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
    }
    // The order is start, top, end, bottom; all four are set back, so the others stay as they
    // were.
    val drawables = compoundDrawablesRelative
    drawables[index] = drawable
    setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3])
}

fun TextView.setStartDrawable(drawable: Drawable?, keepBounds: Boolean) = setCompoundDrawableAt(0, drawable, keepBounds)

fun TextView.setEndDrawable(drawable: Drawable?, keepBounds: Boolean) = setCompoundDrawableAt(2, drawable, keepBounds)

/** A team logo goes before the text. */
fun TextView.setLogoDrawable(drawable: Drawable?, keepBounds: Boolean) = setStartDrawable(drawable, keepBounds)

/**
 * Loads the picture at [url] and shows it, [width] by [height] pixels, before the text. A failed
 * load (offline, bad url) leaves the text as it is. The view holds the load's target, which
 * Picasso itself only holds weakly; a new badge cancels the one still loading.
 */
fun TextView.setBadge(url: String, width: Int, height: Int) {
    (getTag(R.id.utils_badge_target) as? Target)?.let { Picasso.get().cancelRequest(it) }
    val target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
            // Clearing the tag lets the target be collected once its load has ended.
            setTag(R.id.utils_badge_target, null)
            // These bounds are kept (keepBounds), so the badge is width by height pixels, not the
            // bitmap's size.
            setStartDrawable(BitmapDrawable(resources, bitmap).apply { setBounds(0, 0, width, height) }, true)
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            setTag(R.id.utils_badge_target, null)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
    }
    setTag(R.id.utils_badge_target, target)
    // resize makes Picasso scale the bitmap to the badge size before it is delivered.
    Picasso.get().load(url).resize(width, height).into(target)
}

/** A changed live score is set with a short pulse; the same score is left alone. */
fun TextView.setScoreText(score: String) {
    // Identical text means no change and no pulse, so refreshes with the same score stay still.
    if (text.toString() == score) return
    // The first score set, over empty text, appears without a pulse.
    val hadScore = text.isNotEmpty()
    text = score
    if (hadScore) {
        // The score starts 30% larger and shrinks back to normal size over 400 ms.
        scaleX = 1.3f
        scaleY = 1.3f
        animate().scaleX(1f).scaleY(1f).setDuration(400).start()
    }
}

/** [text], or [default] when it is null or blank. */
fun TextView.setTextOrDefault(text: CharSequence?, default: CharSequence = " -") {
    // Null, empty and whitespace-only text all give the default.
    this.text = if (text.isNullOrBlank()) default else text
}

private const val CLICK_GUARD_MS = 600L

/** Runs [action] on a tap, ignoring taps that follow the last handled one within 600 ms. */
fun View.setDebouncedClickListener(action: () -> Unit) {
    // Starts 600 ms below zero, so the first tap always passes, even just after boot when
    // elapsedRealtime is small.
    var lastClick = -CLICK_GUARD_MS
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Example: taps at 1000, 1300 and 1700 ms run the action at 1000 and 1700. An ignored tap
        // does not move lastClick.
        if (now - lastClick >= CLICK_GUARD_MS) {
            lastClick = now
            action()
        }
    }
}

/**
 * The listener is handed this view, as setOnClickListener would do.
 */
fun View.setOnClickListenerWithDelay(listener: View.OnClickListener) = setDebouncedClickListener { listener.onClick(this) }
