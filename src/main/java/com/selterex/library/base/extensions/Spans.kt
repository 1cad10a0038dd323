package com.selterex.library.base.extensions

import android.text.Spannable
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan

// The top-level forms; the extension setRelativeSize lives in SpanExtensions.kt (same JVM signature).

fun setRelativeSize(text: Spannable, size: Float, start: Int, end: Int) = text.applySpan(RelativeSizeSpan(size), start, end)

/**
 * Both top-level forms go through applySpan, so an empty or reversed range sets nothing.
 */
fun setFontFamily(text: Spannable, family: String, start: Int, end: Int) = text.applySpan(TypefaceSpan(family), start, end)
