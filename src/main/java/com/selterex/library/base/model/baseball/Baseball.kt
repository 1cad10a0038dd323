package com.selterex.library.base.model.baseball

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import com.selterex.library.base.model.PlayItem
import com.squareup.moshi.JsonClass
import java.util.Locale

/** An at-bat event; its title and text come per language, English the fallback. */
@JsonClass(generateAdapter = true)
class BaseballPlay(
    val outs: Int? = null,
    val titles: Map<String, String>? = null,
    val texts: Map<String, String>? = null,
    /** The score after a scoring play, e.g. "3-2". */
    val score: String? = null,
    val isScore: Boolean = false
) : PlayItem {
    /**
     * The map key is the language code. When that key is missing the English entry is used. The
     * result is null when neither exists or there is no map.
     */
    fun title(locale: Locale): String? = titles?.let { it[locale.language] ?: it["en"] }

    /**
     * Follows the same fallback as title.
     */
    fun text(locale: Locale): String? = texts?.let { it[locale.language] ?: it["en"] }
}

@JsonClass(generateAdapter = true)
class Inning(
    val number: Int,
    /** "top" or "bottom" */
    val half: String? = null,
    val plays: List<BaseballPlay>? = null
)

/** Who pitches, bats and is on deck right now. */
@JsonClass(generateAdapter = true)
class BaseballPlaysStatus(
    val pitcher: AtBatPlayer? = null,
    val batter: AtBatPlayer? = null,
    val onDeck: AtBatPlayer? = null
)

@JsonClass(generateAdapter = true)
class AtBatPlayer(
    val name: String,
    /** Today's line, e.g. "2-3, HR" or "68 pitches". */
    val line: String? = null
) {
    /**
     * Gives the name alone when there is no line.
     */
    fun atPlateLine(@ColorInt secondaryColor: Int): CharSequence? = nameAndLine(name, line, secondaryColor)
}

@JsonClass(generateAdapter = true)
class Pitcher(
    val name: String,
    /** e.g. "(10-4) 7 IP, 2 ER" */
    val stats: String? = null
) {
    fun statLine(@ColorInt secondaryColor: Int): CharSequence = nameAndLine(name, stats, secondaryColor)
}

/** The name, then the line in the secondary colour. */
private fun nameAndLine(name: String, line: String?, @ColorInt color: Int): CharSequence {
    val text = SpannableStringBuilder(name)
    // A null or blank line adds nothing, not even the space, and the name is returned alone.
    if (!line.isNullOrBlank()) {
        // The span starts after the separating space, so only the line is coloured. For a 4-letter
        // name it starts at index 5.
        val from = text.length + 1
        text.append(" ").append(line)
        text.setSpan(ForegroundColorSpan(color), from, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return text
}
