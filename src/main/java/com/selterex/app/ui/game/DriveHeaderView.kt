package com.selterex.app.ui.game

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.selterex.app.R
import com.selterex.app.extensions.themeColor
import com.selterex.app.model.Settings
import com.selterex.app.ui.views.FootballFieldView
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.League
import com.selterex.library.base.model.football.Drive
import com.sports.scores.football.schedule.kansas_city.chiefs.R.color
import com.sports.scores.football.schedule.kansas_city.chiefs.R.string

/**
 * The header above a drive's plays: the team (logo or name), the drive's result, and when and how
 * long it went. The newest drive of a live game also shows the field with the ball's position.
 */
class DriveHeaderView : LinearLayout {

    /**
     * Computed once, when the view is constructed, not on each bind.
     */
    private val secondaryColor = themeColor(color.game_play_secondary_dark, color.game_play_secondary_light)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /** [isFirst] is true for the list's first drive, which is the newest. */
    fun bindDrive(drive: Drive, game: Game, isFirst: Boolean) {
        val team = drive.team
        // With logos turned off in settings, or with no team, the image is removed from the layout
        // and only the name shows.
        val logo = if (Settings.instance.showLogos) team?.logo(context) else null
        findViewById<AppCompatImageView>(R.id.logoView).apply {
            setImageDrawable(logo)
            visibility = if (logo != null) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.teamView).text = team?.nameModified.orEmpty()

        // Only the newest drive of a game that is still live counts as in progress.
        val current = isFirst && game.isLive
        // A drive with no result reads as current only while it is in progress; older drives
        // without a result show an empty result.
        findViewById<TextView>(R.id.resultView).text = drive.result
            ?: if (current) context.getString(string.drive_current) else ""

        // Blank parts are dropped, so a drive with no period and no clock gives an empty start.
        val start = listOf(League.periodOrdinal(drive.quarter, game.leagueId), drive.time.orEmpty())
            .filter { it.isNotBlank() }.joinToString(" ")
        findViewById<TextView>(R.id.descriptionView).apply {
            // If either part is blank only the other shows, with no stray middle dot.
            text = listOf(start, drive.description.orEmpty()).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
            setTextColor(secondaryColor)
        }

        // The live field info belongs to the drive in progress: the newest one, by the team with
        // the ball.
        val fieldInfo = game.footballLive?.fieldInfo
        val field = findViewById<FootballFieldView>(R.id.driveField)
        // The field is also hidden when the live data asks for it, or when the team with the ball
        // is not this drive's team.
        if (current && fieldInfo != null && !fieldInfo.hideField && fieldInfo.possessionId == drive.teamId) {
            field.bindFieldInfo(fieldInfo, game)
            field.visibility = View.VISIBLE
        } else {
            field.visibility = View.GONE
        }
    }
}
