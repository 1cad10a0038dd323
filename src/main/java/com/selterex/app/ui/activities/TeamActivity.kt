/*
 * Shows one team's page. onCreate looks the team up by the "tid" extra and closes the screen when
 * none is found. Otherwise it fills a toolbar tinted from the team colour, a name-and-record
 * header, the logo, and the alarm, favorite and ticket icons. It also builds a four-tab pager of
 * schedule, standings, stats and leaders fragments for that team id. Two LiveData observers keep
 * the alarm and favorite icons in step with later changes, and start builds the intent that
 * carries the id.
 */
package com.selterex.app.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.selterex.app.R
import com.selterex.app.model.Settings
import com.selterex.app.model.data.AlarmViewModel
import com.selterex.app.notification.PushNotificationManager
import com.selterex.app.ui.adapters.SportsStatePagerAdapter
import com.selterex.app.ui.fragments.standings.StandingsChildFragment
import com.selterex.app.ui.team.TeamPlayerStatsFragment
import com.selterex.app.ui.team.TeamScheduleFragment
import com.selterex.app.ui.team.TeamStatsFragment
import com.selterex.app.ui.views.SportsTabLayout
import com.selterex.app.ui.views.ad.BannerAdView
import com.selterex.library.base.extensions.fontFamily
import com.selterex.library.base.extensions.relativeSize
import com.selterex.library.base.extensions.scaledSize
import com.selterex.library.base.extensions.toColor
import com.selterex.library.base.model.Team
import com.selterex.library.base.model.data.TeamViewModel
import com.selterex.library.base.model.hasAlarm
import com.sports.scores.football.schedule.kansas_city.chiefs.R as ChiefsR
import java.net.URLDecoder
import com.selterex.app.analytics.AdAnalytics
import timber.log.Timber

class TeamActivity : SportsActivity() {

    /**
     * The pager asks for pages only after the adapter is attached. getItem reads the outer team,
     * so the adapter must not be set on the pager before team is assigned.
     */
    inner class TeamPageAdapter() : SportsStatePagerAdapter(supportFragmentManager) {
        override fun getCount(): Int {
            // This count must match the branches in getItem and getPageTitle. Position 3 falls to
            // the else branch, the leaders page.
            return 4
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> TeamScheduleFragment.newInstance(team.id)
                1 -> StandingsChildFragment.forTeam(team.id)
                2 -> TeamStatsFragment.newInstance(team.id)
                else -> TeamPlayerStatsFragment.newInstance(team.id)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> "Schedule"
                1 -> "Standings"
                2 -> "Stats"
                else -> "Team Leaders"

            }
        }
    }

    override val layoutResourceId = ChiefsR.layout.activity_team

    override val notificationLayout get() =
        this.findViewById<CoordinatorLayout>(R.id.coordinatorLayout)!!

    private val model: TeamViewModel by viewModels()
    private val alarmModel: AlarmViewModel by viewModels()
    private lateinit var team: Team
    private lateinit var adapter: TeamPageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<BannerAdView>(R.id.bannerAdView).attachLifecycle(this)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra is read as id 0. If the lookup returns null, control skips the whole
        // block and reaches finish().
        val foundTeam = model.team(intent.getIntExtra("tid", 0))

        if (foundTeam != null) {
            team = foundTeam

            // Both icons are redrawn whenever the stored team changes. A null emission is ignored,
            // so the icons keep their last drawables.
            model.teamObservable(team.id).observe(this) { updatedTeam ->
                if (updatedTeam != null) {
                    findViewById<AppCompatImageView>(R.id.toolbarAlarmIcon)?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            this, if (updatedTeam.hasAlarm) {
                                ChiefsR.drawable.titlebar_alarm_on
                            } else {
                                ChiefsR.drawable.titlebar_alarm
                            })
                    )
                    findViewById<AppCompatImageView>(R.id.toolbarFavoriteIcon)?.setImageDrawable(
                        AppCompatResources.getDrawable(
                            this, if (updatedTeam.isFavorite) {
                                ChiefsR.drawable.titlebar_favorite_highlighted
                            } else {
                                ChiefsR.drawable.titlebar_favorite
                            })
                    )
                }
            }

            // This re-checks hasAlarm on the team captured in onCreate each time the alarm list
            // changes. The emitted list itself is not read.
            alarmModel.alarms.observe(this) { alarms ->
                findViewById<AppCompatImageView>(R.id.toolbarAlarmIcon)?.setImageDrawable(
                    AppCompatResources.getDrawable(
                        this, if (team.hasAlarm) {
                            ChiefsR.drawable.titlebar_alarm_on
                        } else {
                            ChiefsR.drawable.titlebar_alarm
                        })
                )
            }

            adapter = TeamPageAdapter()

            findViewById<ViewPager>(R.id.viewPager).adapter = adapter

            // With four pages, a limit of 3 keeps every tab's fragment alive, so switching tabs
            // does not rebuild pages.
            findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3

            findViewById<SportsTabLayout>(R.id.tabLayout).setupWithViewPager(
                findViewById<ViewPager>(
                    R.id.viewPager
                )
            )

            // Toolbar gradient from the team colour at rising opacity
            val colors = ArrayList<Int>()
            // The prefixes build #AARRGGBB strings with alpha 0x99 (60%), 0xbf (75%) and 0xe6
            // (90%), so team.color must be six hex digits with no '#'. For example, "112233"
            // becomes "#99112233".
            colors.add(("#99" + team.color).toColor())
            colors.add(("#bf" + team.color).toColor())
            colors.add(("#e6" + team.color).toColor())
            val drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors.toIntArray())
            findViewById<Toolbar>(R.id.toolbar).background = drawable

            supportActionBar?.title = ""

            val fullNameBreak = team.fullNameBreak

            val span = SpannableStringBuilder(fullNameBreak)

            // The bounds passed are 0 and one past the first newline. For "City\nName" the newline
            // is at index 4, so the range is 0 to 5. Without a newline, indexOf gives -1 and the
            // end bound is 0.
            span.relativeSize(.85F, 0, span.indexOf("\n") + 1)
            // Only a start is passed, namely the newline's index, so the font change begins at the
            // break between the two lines.
            span.fontFamily("sans-serif-medium", span.indexOf("\n"))

            if (team.record.isNotBlank()) {
                // The record is put on its own line. lastIndexOf then finds the newline just
                // appended, so the scaling starts at the record rather than at the name break.
                span.append("\n${team.record}")

                span.scaledSize(0.75F, span.lastIndexOf("\n"))
            }

            findViewById<AppCompatTextView>(R.id.teamInfo).apply {
                text = span
            }

            // A null logo leaves the image view with whatever the layout gives it.
            if (Settings.getInstance().showLogos) {
                team.logo(this, true)?.apply {
                    findViewById<AppCompatImageView>(R.id.teamLogo).setImageDrawable(this)
                }
            }

            // The icons are set from the team as loaded now. The observers above deliver values
            // only once the activity is started, and from then on they keep the icons current.
            findViewById<AppCompatImageView>(R.id.toolbarAlarmIcon).setImageDrawable(
                AppCompatResources.getDrawable(
                    this, if (team.hasAlarm) {
                        ChiefsR.drawable.titlebar_alarm_on
                    } else {
                        ChiefsR.drawable.titlebar_alarm
                    })
            )
            findViewById<AppCompatImageView>(R.id.toolbarFavoriteIcon).setImageDrawable(
                AppCompatResources.getDrawable(
                    this, if (team.isFavorite) {
                        ChiefsR.drawable.titlebar_favorite_highlighted
                    } else {
                        ChiefsR.drawable.titlebar_favorite
                    })
            )

            findViewById<AppCompatImageView>(R.id.toolbarAlarmIcon).setOnClickListener {
                NotificationActivity.startForTeam(team, this)
            }

            findViewById<AppCompatImageView>(R.id.toolbarFavoriteIcon).setOnClickListener {
                // The channels and analytics run after the toggle, so they see the new favorite
                // state. The icon is redrawn here directly rather than waiting for an observer.
                team.toggleFavorite()
                PushNotificationManager.updateTeamChannels(this)
                AdAnalytics.logFavoriteToggled(team)
                findViewById<AppCompatImageView>(R.id.toolbarFavoriteIcon).setImageDrawable(
                    AppCompatResources.getDrawable(
                        this, if (team.isFavorite) {
                            ChiefsR.drawable.titlebar_favorite_highlighted
                        } else {
                            ChiefsR.drawable.titlebar_favorite
                        })
                )
            }

            // The ticket icon is made visible only for a non-blank URL. Otherwise it keeps the
            // visibility set in the layout.
            if (!team.ticketUrl.isNullOrBlank()) {
                findViewById<AppCompatImageView>(R.id.toolbarTicketIcon).apply {
                    visibility = View.VISIBLE
                }
                findViewById<AppCompatImageView>(R.id.toolbarTicketIcon).setOnClickListener {
                    try {
                        // The stored URL is decoded as UTF-8 before parsing. Any failure to decode
                        // or launch, including having no app to handle the view, is caught and
                        // logged, and the tap then does nothing.
                        val websiteIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(URLDecoder.decode(team.ticketUrl, "UTF-8"))
                        )
                        startActivity(websiteIntent)
                    } catch (e: Throwable) {
                        Timber.w(e)
                    }
                }
            }

            AdAnalytics.logTeamViewed(team)

            // This return skips finish(), which is reached only when no team was found.
            return
        }

        finish()
    }

    companion object {
        /**
         * The extra key must match the "tid" read in onCreate.
         */
        fun start(teamId: Int, context: Context) {
            context.startActivity(Intent(context, TeamActivity::class.java).apply {
                putExtra("tid", teamId)
            })
        }
    }
}
