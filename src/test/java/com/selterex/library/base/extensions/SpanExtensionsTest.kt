/*
 * Checks the span helpers on Spannable text: relative size, foreground colour, font family and an
 * image. ranges turns each span of one class into "start-end" text, so tests can compare where the
 * spans landed. A helper given only a start index covers to the end of the text, and one given a
 * start and an end covers just that range.
 */
package com.selterex.library.base.extensions

import android.graphics.Color
import android.text.Spanned
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import androidx.core.content.ContextCompat
import com.selterex.library.base.BaseLibrary
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpanExtensionsTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = BaseLibrary.init(context)

    /** The spans of [type] as "start-end" ranges. */
    private fun Spanned.ranges(type: Class<*>) =
        getSpans(0, length, type).map { "${getSpanStart(it)}-${getSpanEnd(it)}" }

    @Test
    fun spansCoverTheirRangeOrRunToTheEnd() {
        val builder = SpannableStringBuilder("Chiefs\n10-3")
        // "Chiefs\n10-3" is 11 characters long, so a span from 7 to the end gives 7-11.
        builder.relativeSize(0.7f, 7)
        builder.foregroundColor(Color.RED, 0, 6)
        builder.fontFamily("sans-serif-light", 7)
        assertEquals(listOf("7-11"), builder.ranges(RelativeSizeSpan::class.java))
        assertEquals(0.7f, builder.getSpans(0, 11, RelativeSizeSpan::class.java)[0].sizeChange)
        assertEquals(listOf("0-6"), builder.ranges(ForegroundColorSpan::class.java))
        assertEquals("sans-serif-light", builder.getSpans(0, 11, TypefaceSpan::class.java)[0].family)

        val text = SpannableString("12\n5")
        SpanExtensions.relativeSize(text, 0.8f, from = 2)
        setRelativeSize(text, 1.3f, 0, 2)
        // 0.8 from index 2 covers "\n5" as 2-4, and 1.3 over 0 to 2 covers "12". The result is
        // compared as a set, since getSpans order isn't asserted.
        assertEquals(setOf("2-4", "0-2"), text.ranges(RelativeSizeSpan::class.java).toSet())
    }

    @Test
    fun colourResourcesAreResolvedAndImagesReplaceTheFirstCharacter() {
        val text = SpannableString("QB  Kansas City")
        // A colour resource id is passed, and the span holds the resolved colour value.
        text.setForegroundColor(android.R.color.holo_red_dark, 4)
        val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(ContextCompat.getColor(context, android.R.color.holo_red_dark), span.foregroundColor)

        val channel = SpannableString("a CBS")
        channel.addImage(context, android.R.drawable.ic_menu_add)
        // The image span covers only the first character, here the "a" placeholder.
        assertEquals(listOf("0-1"), channel.ranges(ImageSpan::class.java))
    }

    @Test
    fun aMissedIndexSetsNothing() {
        val name = SpannableStringBuilder("Chiefs")
        // With no newline, indexOf gives -1, so this range is -1 to 0 and the font call below
        // starts at -1. The assertion shows that neither call adds any span.
        name.relativeSize(.85f, 0, name.indexOf("\n") + 1)
        name.fontFamily("sans-serif-medium", name.indexOf("\n"))
        assertEquals(0, name.getSpans(0, name.length, Any::class.java).size)
    }
}
