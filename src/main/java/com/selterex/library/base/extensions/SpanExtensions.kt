package com.selterex.library.base.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.selterex.library.base.BaseLibrary

// Span helpers: each sets one span over [start, end) (end defaults to the text's end). An empty
// or reversed range, e.g. from an indexOf that found nothing (-1), sets nothing.

internal fun Spannable.applySpan(what: Any, start: Int, end: Int) {
    // Requires 0 <= start < end <= length. On "abc", (1, 3) sets a span, while (3, 3), (-1, 2) and
    // (0, 4) set nothing.
    if (start in 0 until end && end <= length) {
        // Exclusive at both edges, so text inserted right before or after the range is not styled.
        setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/**
 * end defaults to the text's length at the time of the call, not to text appended later.
 */
fun Spannable.relativeSize(size: Float, start: Int, end: Int = length) = applySpan(RelativeSizeSpan(size), start, end)

fun Spannable.relativeSizeRange(size: Float, start: Int, end: Int) = relativeSize(size, start, end)

fun Spannable.scale(size: Float, start: Int, end: Int) = relativeSize(size, start, end)

/**
 * Styles from start to the end of the text.
 */
fun Spannable.scaleDefault(size: Float, start: Int) = relativeSize(size, start)

fun Spannable.scaledSize(size: Float, start: Int) = relativeSize(size, start)

fun Spannable.setRelativeSize(size: Float, start: Int, end: Int = length) = relativeSize(size, start, end)

/**
 * Styles from start to the end of the text.
 */
fun Spannable.setRelativeSizeFrom(size: Float, start: Int) = relativeSize(size, start)

fun Spannable.foregroundColor(@ColorInt color: Int, start: Int, end: Int = length) =
    applySpan(ForegroundColorSpan(color), start, end)

/**
 * A colour int, not a resource id; setForegroundColor takes the resource.
 */
fun Spannable.color(@ColorInt color: Int, start: Int) = foregroundColor(color, start)

/** As [foregroundColor], but with a colour resource. */
fun Spannable.setForegroundColor(@ColorRes color: Int, start: Int) =
    foregroundColor(ContextCompat.getColor(BaseLibrary.context, color), start)

/** A font family such as "sans-serif-light". */
fun Spannable.fontFamily(family: String, start: Int, end: Int = length) = applySpan(TypefaceSpan(family), start, end)

fun Spannable.font(family: String, start: Int) = fontFamily(family, start)

fun Spannable.typeface(family: String, start: Int, end: Int = length) = fontFamily(family, start, end)

/** A Typeface style such as Typeface.BOLD. */
fun Spannable.style(typefaceStyle: Int, start: Int) = applySpan(StyleSpan(typefaceStyle), start, length)

fun Spannable.textStyle(typefaceStyle: Int, start: Int) = style(typefaceStyle, start)

/** Draws the image in place of the first character (a placeholder such as "a"). */
fun Spannable.addImage(context: Context, @DrawableRes image: Int) = applySpan(ImageSpan(context, image), 0, 1)

fun Spannable.iconSpan(context: Context, @DrawableRes image: Int) = addImage(context, image)

/** As [addImage], with a drawable (nothing when null), drawn at its own size unless bounds are set. */
@Suppress("UNUSED_PARAMETER")
fun Spannable.iconSpan(context: Context, image: Drawable?) {
    // With no drawable, the text stays as it is.
    image ?: return
    // An ImageSpan with empty bounds draws nothing. A drawable with no intrinsic size (-1) still
    // ends up empty.
    if (image.bounds.isEmpty) image.setBounds(0, 0, image.intrinsicWidth, image.intrinsicHeight)
    // Covers only the first character; on empty text nothing is set.
    applySpan(ImageSpan(image), 0, 1)
}

/** The static forms, styling from [from] to the end. */
object SpanExtensions {
    /**
     * from must lie inside the text; the span always reaches its end.
     */
    fun relativeSize(text: Spannable, size: Float, from: Int) = text.relativeSize(size, from)

    fun foregroundColor(text: Spannable, @ColorInt color: Int, from: Int) = text.foregroundColor(color, from)

    fun fontFamily(text: Spannable, family: String, from: Int) = text.fontFamily(family, from)
}
