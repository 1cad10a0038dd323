/*
 * Builds the settings screen: onViewCreated fills each row's value text from the shared Settings
 * singleton, AppConfig and the activity-scoped view models, shows or hides optional rows, and
 * attaches click handlers. Toggle handlers flip a Settings flag, save it and log the change
 * through AdAnalytics, then either redraw the row text or call saveAndRestart so MainActivity
 * rebuilds with the new value. List handlers open a SelectDialogFragment of OptionItem choices and
 * apply the picked value in its listener; TV and radio choices ask MainActivity to refresh the
 * schedule instead of restarting. The time zone list is parsed once from a raw XML resource and
 * cached, and both the row text and the picker read that cache.
 */
package com.selterex.app.ui.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Xml
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.children
import androidx.fragment.app.activityViewModels
import com.selterex.app.R as AppR
import com.selterex.app.SportsApp
import com.selterex.app.analytics.AdAnalytics
import com.selterex.app.AppConfig
import com.selterex.app.intents.StoreIntents
import com.selterex.app.model.AppColor
import com.selterex.app.model.Settings
import com.selterex.app.model.Theme
import com.selterex.app.model.data.AlarmViewModel
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.ui.OptionItem
import com.selterex.app.ui.activities.MainActivity
import com.selterex.app.ui.fragments.dialog.SelectDialogFragment
import com.selterex.app.utils.ActivityHelper
import com.selterex.app.utils.ThemeColorPicker
import com.selterex.app.widget.SportsWidgetProvider
import com.selterex.library.base.model.data.GameViewModel
import com.selterex.library.base.model.data.TeamViewModel
import com.selterex.library.base.repository.TimeZoneRepo
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import timber.log.Timber

class SettingsFragment : BaseFragment() {

    override val layoutResourceId: Int = R.layout.fragment_settings
    /**
     * Scoped to the activity, so this is the same TeamViewModel instance other fragments of the
     * activity see; getColorItems and the color listener read its teams.
     */
    private val teamModel by activityViewModels<TeamViewModel>()
    /**
     * Shared the same way; it holds the stored time zone id that getTimezoneValue, onTimeZoneClick
     * and the picker listener read and write.
     */
    private val gameModel by activityViewModels<GameViewModel>()
    /**
     * Only used by the clear notifications dialog, whose OK button calls clearAll on it.
     */
    internal val alarmModel by activityViewModels<AlarmViewModel>()

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity?.updateToolbar(R.string.settings)
        // The no-ads, radio and odds rows are made visible unconditionally here, while the long
        // name and logos rows depend on showHiddenFeatures below.
        requireView().findViewById<FrameLayout>(AppR.id.noAdsRow).visibility = View.VISIBLE
        val settings = Settings.instance
        val isHiddenFeatureEnabled = settings.showHiddenFeatures

        requireView().findViewById<AppCompatTextView>(AppR.id.hideScoresValue).setText(if (settings.hideTodayScores) R.string.yes else R.string.no)
        requireView().findViewById<AppCompatTextView>(AppR.id.keepScreenOnValue).setText(if (settings.keepScreenOn) R.string.yes else R.string.no)
        requireView().findViewById<AppCompatTextView>(AppR.id.modeValue).setText(if (AppConfig.isDarkTheme) R.string.theme_dark else R.string.theme_light)
        // getTvValue and getRadioValue return string resource ids, so setText(Int) is used; the
        // time zone value is a built String and goes through the text property instead.
        requireView().findViewById<AppCompatTextView>(AppR.id.tvValue).setText(getTvValue())
        requireView().findViewById<TextView>(AppR.id.timeZoneValue).text = getTimezoneValue()
        requireView().findViewById<TextView>(AppR.id.colorValue).setText(settings.theme.label)
        // This row opens the system notification settings screen in onUpdateNotificationsClick, so
        // it stays hidden when ThemeColorPicker reports that the screen is not supported.
        requireView().findViewById<FrameLayout>(AppR.id.updateNotificationsRow).visibility = if (ThemeColorPicker.supportsUpdateNotifications()) View.VISIBLE else View.GONE

        requireView().findViewById<FrameLayout>(AppR.id.radioRow).visibility = View.VISIBLE
        requireView().findViewById<AppCompatTextView>(AppR.id.radioValue).setText(getRadioValue())

        requireView().findViewById<AppCompatTextView>(AppR.id.oddsValue).setText(if (settings.showOdds) R.string.yes else R.string.no)
        requireView().findViewById<FrameLayout>(AppR.id.oddsRow).visibility = View.VISIBLE

        if (isHiddenFeatureEnabled) {
            requireView().findViewById<AppCompatTextView>(AppR.id.longNameValue).setText(if (settings.showLongTeamNames) R.string.yes else R.string.no)
            requireView().findViewById<FrameLayout>(AppR.id.longNameRow).visibility = View.VISIBLE
        }
        if (isHiddenFeatureEnabled) {
            requireView().findViewById<AppCompatTextView>(AppR.id.logosValue).setText(if (settings.showLogos) R.string.yes else R.string.no)
            requireView().findViewById<FrameLayout>(AppR.id.logosRow).visibility = View.VISIBLE
        }

        // Produces text shaped like "<version label> <versionName> (<build>)".
        requireView().findViewById<TextView>(AppR.id.versionTextView).text =
            "${getString(R.string.version)} ${ThemeColorPicker.versionName()} (${AppPrefs.buildInfo.build()})"

        // The consent row is only switched to visible when consent is needed; otherwise its
        // visibility is left as the layout declares it.
        if (ActivityHelper.needsConsent(view.context)) {
            requireView().findViewById<FrameLayout>(AppR.id.consentRow).visibility = View.VISIBLE
        }

        requireView().findViewById<FrameLayout>(AppR.id.hideScoresRow).setOnClickListener { onHideScoresClick() }
        requireView().findViewById<FrameLayout>(AppR.id.logosRow).setOnClickListener { onLogosClick() }
        requireView().findViewById<FrameLayout>(AppR.id.oddsRow).setOnClickListener { onOddsClick() }
        requireView().findViewById<FrameLayout>(AppR.id.longNameRow).setOnClickListener { onLongNameClick() }
        requireView().findViewById<FrameLayout>(AppR.id.tvRow).setOnClickListener { onTvClick(it) }
        requireView().findViewById<FrameLayout>(AppR.id.radioRow).setOnClickListener { onRadioClick(it) }
        requireView().findViewById<FrameLayout>(AppR.id.modeRow).setOnClickListener { onModeClick() }
        requireView().findViewById<FrameLayout>(AppR.id.colorRow).setOnClickListener { onColorClick() }
        requireView().findViewById<FrameLayout>(AppR.id.timeZoneRow).setOnClickListener { onTimeZoneClick() }
        requireView().findViewById<FrameLayout>(AppR.id.noAdsRow).setOnClickListener { onNoAdsClick() }

        requireView().findViewById<FrameLayout>(AppR.id.feedbackRow).setOnClickListener { onFeedbackClicked() }
        requireView().findViewById<FrameLayout>(AppR.id.otherAppsRow).setOnClickListener { onOtherAppsClicked() }
        requireView().findViewById<FrameLayout>(AppR.id.keepScreenOnRow).setOnClickListener { onKeepScreenOnClick() }
        requireView().findViewById<FrameLayout>(AppR.id.rateRow).setOnClickListener { onRateClicked() }
        requireView().findViewById<FrameLayout>(AppR.id.shareRow).setOnClickListener { onShareClicked() }
        requireView().findViewById<FrameLayout>(AppR.id.clearNotificationsRow).setOnClickListener { onClearNotificationsClick(it.context) }
        requireView().findViewById<FrameLayout>(AppR.id.updateNotificationsRow).setOnClickListener { onUpdateNotificationsClick() }

        requireView().findViewById<FrameLayout>(AppR.id.consentRow).setOnClickListener { onConsentClicked(); AdAnalytics.logEvent("consent") }
        requireView().findViewById<FrameLayout>(AppR.id.privacyRow).setOnClickListener { ThemeColorPicker.openPrivacy(activity); AdAnalytics.logEvent("privacy") }
        requireView().findViewById<FrameLayout>(AppR.id.termsRow).setOnClickListener { ThemeColorPicker.openTerms(activity); AdAnalytics.logEvent("terms") }

        // add ripple to all settings options
        requireView().findViewById<LinearLayout>(AppR.id.settingsList).children.forEach {
            (it as? FrameLayout)?.let { layout ->
                layout.background = Settings.instance.theme.rippleListDrawable()
            }
        }
    }

    /**
     * Backing cache for timeZones; null until the first read, after which the same list object is
     * returned every time.
     */
    private var _timeZones: List<OptionItem>? = null

    private val timeZones: List<OptionItem> get() {
        // The list is built and cached even when parsing fails part way, so a failed parse leaves
        // the Auto entry plus any zones read before the error, and it is not retried while this
        // fragment instance lives.
        return _timeZones ?: run {
            val list = mutableListOf<OptionItem>()
            var input: InputStream? = null

            try {
                val parser = Xml.newPullParser()

                // auto-detect the encoding from the stream
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                // The stream is closed in the finally block whether parsing finishes or throws.
                input = resources.openRawResource(R.raw.timezones)
                parser.setInput(input, null)
                // Moves past the XML prolog and whitespace to the root start tag; require below
                // throws if that tag is not "timezones", and the outer catch ends parsing.
                parser.nextTag()

                // The Auto entry always comes first, with an empty value; an empty stored time
                // zone id therefore matches it in getTimezoneValue and in the picker's selection.
                list.add(OptionItem(R.string.timezone_auto, "", false))
                // Joda's "ZZ" pattern prints the offset with a colon, for example "+05:30" or
                // "-08:00".
                val offsetFormat = DateTimeFormat.forPattern("ZZ")

                parser.require(XmlPullParser.START_TAG, null, "timezones")
                // Walks the children of the root until its end tag; non-start events such as
                // whitespace text are skipped by the continue below.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.eventType != XmlPullParser.START_TAG) {
                        continue
                    }
                    if ("timezone" == parser.name) {
                        val id = parser.getAttributeValue(null, "id")
                        // DateTimeZone.forID throws for an id Joda does not know; that zone is
                        // logged and left out, but its text is still consumed below so the parser
                        // stays aligned.
                        val timeZone = try { DateTimeZone.forID(id) } catch (e: Exception) { Timber.i(e, "XmlPullParser"); null }
                        // Only an element with text content is read; an empty element yields
                        // END_TAG here and the loop simply moves on.
                        if (parser.next() == XmlPullParser.TEXT) {
                            val timeZoneName = parser.text
                            if (timeZone != null) {
                                // The offset is printed at instant 0 (the epoch), so each title
                                // shows the offset the zone had then, e.g. an id whose offset was
                                // +05:30 at that instant with text "India" becomes "India
                                // (+05:30)".
                                val title = "$timeZoneName (${offsetFormat.withZone(timeZone).print(0L)})"
                                list.add(OptionItem(title, id, false))
                            }
                            // Advances to the closing timezone tag so the loop's next() starts
                            // from the following sibling.
                            parser.nextTag()
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.i(e, "getTimeZones")
            } finally {
                input?.close()
            }

            _timeZones = list
            list
        }
    }

    private fun getColorItems(): List<OptionItem> {
        // One entry per AppColor, marked selected when it equals the current theme's appColor.
        val items = AppColor.values().map { OptionItem(it.label, it, Settings.instance.theme.appColor == it) }.toMutableList()
        // MutableList.add(index, element) returns Unit, never null, so the elvis branch runs only
        // when AppConfig.team is null: a fixed team is inserted first, otherwise every
        // non-temporary team from teamModel is appended sorted by name.
        AppConfig.team?.let { team ->
            items.add(0, OptionItem(team.name, team.id, Settings.instance.theme.teamId == team.id))
        } ?: teamModel.teams.asSequence()
            .sortedBy { it.name }
            .filter { !it.isTemporary }
            .map { team -> OptionItem(team.name, team.id, Settings.instance.theme.teamId == team.id) }
            .toList()
            .let { teams -> items.addAll(teams) }
        return items
    }

    /**
     * Maps the two TV flags onto one of four labels; for example, list on and game screen off
     * gives channel_game_list, and both off gives channel_none.
     */
    private fun getTvValue(): Int {
        return with(Settings.instance) {
            when {
                showTvInGameList && showTvOnGameScreen -> R.string.channel_game_screen_and_list
                showTvInGameList -> R.string.channel_game_list
                showTvOnGameScreen -> R.string.channel_game_screen
                else -> R.string.channel_none
            }
        }
    }

    /**
     * Same four-way mapping as getTvValue, applied to the radio flags.
     */
    private fun getRadioValue(): Int {
        return with(Settings.instance) {
            when {
                showRadioInGameList && showRadioOnGameScreen -> R.string.channel_game_screen_and_list
                showRadioInGameList -> R.string.channel_game_list
                showRadioOnGameScreen -> R.string.channel_game_screen
                else -> R.string.channel_none
            }
        }
    }

    private fun getTimezoneValue(): String {
        // The stored id is matched against the cached option values; an id not in the list
        // (including an unknown or missing one) falls back to the Auto label plus the device's
        // default zone name on a second line.
        val id = gameModel.timeZoneId
        val item = timeZones.find { it.value == id }
        return item?.label ?: (getString(R.string.timezone_auto) + "\n(${TimeZoneRepo.instance.zoneDisplayName(DateTimeZone.getDefault())})")
    }

    private fun onHideScoresClick() {
        val settings = Settings.instance
        // Each toggle handler reads the current flag from the singleton, inverts it and saves
        // before logging, so the logged value is the new state.
        settings.hideTodayScores = !settings.hideTodayScores
        settings.save()
        AdAnalytics.logToggle("hide_scores", settings.hideTodayScores, true)
        requireView().findViewById<AppCompatTextView>(AppR.id.hideScoresValue).setText(if (settings.hideTodayScores) R.string.yes else R.string.no)
    }

    private fun onKeepScreenOnClick() {
        val settings = Settings.instance
        settings.keepScreenOn = !settings.keepScreenOn
        AdAnalytics.logToggle("keep_screen_on", settings.keepScreenOn, true)
        // No row text is updated here because saveAndRestart saves and restarts from MainActivity,
        // which rebuilds this screen.
        saveAndRestart()
    }

    private fun onLongNameClick() {
        val settings = Settings.instance
        settings.showLongTeamNames = !settings.showLongTeamNames
        settings.save()
        requireView().findViewById<AppCompatTextView>(AppR.id.longNameValue).setText(if (settings.showLongTeamNames) R.string.yes else R.string.no)
        AdAnalytics.logToggle("show_long_names", settings.showLongTeamNames, true)
    }

    private fun onLogosClick() {
        val settings = Settings.instance
        settings.showLogos = !settings.showLogos
        settings.save()
        requireView().findViewById<AppCompatTextView>(AppR.id.logosValue).setText(if (settings.showLogos) R.string.yes else R.string.no)
        AdAnalytics.logToggle("show_logos", settings.showLogos, true)
    }

    private fun onOddsClick() {
        val settings = Settings.instance
        settings.showOdds = !settings.showOdds
        requireView().findViewById<AppCompatTextView>(AppR.id.oddsValue).setText(if (settings.showOdds) R.string.yes else R.string.no)
        settings.save()
        AdAnalytics.logToggle("show_odds", settings.showOdds, true)
    }

    private fun onNoAdsClick() {
        // StoreIntents fills in the Intent before it is started; the event is logged after
        // startActivity returns.
        startActivity(Intent().apply { StoreIntents.adFree(this) })
        AdAnalytics.logEvent("ad_free")
    }

    private fun onRateClicked() {
        val intent = Intent()
        StoreIntents.rate(intent)
        startActivity(intent)
    }

    private fun onShareClicked() {
        val intent = Intent()
        StoreIntents.share(intent)
        // Wrapping in a chooser lets the user pick the target app, with "Share via" as its title.
        startActivity(Intent.createChooser(intent, "Share via"))
    }

    private fun onOtherAppsClicked() {
        AdAnalytics.logEvent("other_apps")
        startActivity(Intent().apply { StoreIntents.otherApps(this) })
    }

    private fun onFeedbackClicked() {
        // Skipped when the fragment is no longer attached, but the feedback event is logged either
        // way.
        activity?.run { ThemeColorPicker.openFeedback(this) }
        AdAnalytics.logEvent("feedback")
    }

    private fun onConsentClicked() {
        ActivityHelper.showConsent(mainActivity, true)
    }

    private fun onClearNotificationsClick(ctx: Context) {
        // Notifications are cleared only from the OK button; Cancel just dismisses the dialog.
        AlertDialog.Builder(ctx, R.style.AlertDialog)
            .setTitle(R.string.pref_clear_notifications)
            .setMessage(R.string.pref_clear_notifications_text)
            .setPositiveButton(android.R.string.ok) { _, _ -> alarmModel.clearAll() }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }
    
    private fun onModeClick() {
        val settings = Settings.instance
        settings.darkTheme = !settings.darkTheme
        settings.save()
        AdAnalytics.logSetting("mode", if (settings.darkTheme) "dark" else "light", true)

        // A widget id above zero is treated as a placed widget; it is sent an APPWIDGET_UPDATE
        // broadcast for that single id so it redraws in the new mode.
        if (SportsWidgetProvider.currentWidgetId > 0) {
            Intent(activity, SportsWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(SportsWidgetProvider.currentWidgetId))
            }.also {
                activity?.sendBroadcast(it)
            }
        }

        // Saves the settings again before restarting so the new mode takes effect in the rebuilt
        // activity.
        saveAndRestart()
    }

    /**
     * The run block ends with Unit so the function's type is Unit? no matter what show returns,
     * and the dialog is skipped when the fragment has no activity.
     */
    private fun onColorClick() = activity?.run {
        SelectDialogFragment(R.string.select_theme_color_title, getColorItems(), this, object : SelectDialogFragment.SelectListener {
            override fun onSelect(value: Any) {
                val settings = Settings.instance
                // Options carry either a team id (Int) or an AppColor; an Int is used only when
                // teamModel.team finds it, and any other value falls back to Theme.default.
                settings.theme = when {
                    value is Int && teamModel.team(value) != null -> Theme(value)
                    value is AppColor -> Theme(value)
                    else -> Theme.default
                }
                AdAnalytics.logSetting("theme", value.toString(), true)
                saveAndRestart()
            }
        }).show()
        Unit
    }

    private fun onTimeZoneClick() = activity?.run {
        // for selected item
        val timeZoneId = gameModel.timeZoneId
        // The cached OptionItems are reused, so their selected flags are reset before each showing
        // to mark only the entry matching the stored id.
        timeZones.forEach { it.selected = it.value == timeZoneId }

        SelectDialogFragment(R.string.select_timezone_title, timeZones, this, object : SelectDialogFragment.SelectListener {
            override fun onSelect(value: Any) {
                // The Auto option's value is an empty string, which is saved as is and logged as
                // "auto".
                gameModel.saveTimeZone(value.toString())
                requireView().findViewById<AppCompatTextView>(AppR.id.timeZoneValue).text = getTimezoneValue()
                AdAnalytics.logSetting("timezone", if (value.toString().isBlank()) "auto" else value.toString(), true)
            }
        }).show()
        Unit
    }

    private fun onRadioClick(view: View) {
        val options = mutableListOf<OptionItem>()

        with(Settings.instance) {
            // Exactly one of the four options is marked selected, matching the current pair of
            // radio flags; the string values are passed to settings.showRadio.
            options.add(OptionItem(R.string.channel_game_list, "game_list", showRadioInGameList && !showRadioOnGameScreen))
            options.add(OptionItem(R.string.channel_game_screen, "game_screen", !showRadioInGameList && showRadioOnGameScreen))
            options.add(OptionItem(R.string.channel_game_screen_and_list, "game_screen_list", showRadioInGameList && showRadioOnGameScreen))
            options.add(OptionItem(R.string.channel_none, "none", !showRadioInGameList && !showRadioOnGameScreen))
        }

        SelectDialogFragment(R.string.show_radio_select_title, options, view.context, object : SelectDialogFragment.SelectListener {
            override fun onSelect(value: Any) {
                val settings = Settings.instance
                settings.showRadio = value.toString()
                settings.save()
                requireView().findViewById<AppCompatTextView>(AppR.id.radioValue).setText(getRadioValue())
                AdAnalytics.logSetting("show_radio", value.toString(), true)
                // The schedule is refreshed instead of restarting so the new radio display takes
                // effect on the game list.
                mainActivity?.refreshSchedule()
            }
        }).show()
    }

    private fun onTvClick(view: View) {
        val options = mutableListOf<OptionItem>()

        with(Settings.instance) {
            // Same four options as the radio picker, built from the TV flags and applied through
            // settings.showTV.
            options.add(OptionItem(R.string.channel_game_list, "game_list", showTvInGameList && !showTvOnGameScreen))
            options.add(OptionItem(R.string.channel_game_screen, "game_screen", !showTvInGameList && showTvOnGameScreen))
            options.add(OptionItem(R.string.channel_game_screen_and_list, "game_screen_list", showTvInGameList && showTvOnGameScreen))
            options.add(OptionItem(R.string.channel_none, "none", !showTvInGameList && !showTvOnGameScreen))
        }

        SelectDialogFragment(R.string.show_tv_select_title, options, view.context, object : SelectDialogFragment.SelectListener {
            override fun onSelect(value: Any) {
                val settings = Settings.instance
                settings.showTV = value.toString()
                settings.save()
                requireView().findViewById<AppCompatTextView>(AppR.id.tvValue).setText(getTvValue())
                AdAnalytics.logSetting("show_tv", value.toString(), true)
                mainActivity?.refreshSchedule()
            }
        }).show()
    }

    /**
     * Shared by the keep-screen-on, mode and color handlers: settings are written first so the
     * restarted activity reads the new values.
     */
    private fun saveAndRestart() = Settings.instance.run {
        save()
        mainActivity?.restartFromSettings()
    }

    @TargetApi(26)
    internal fun onUpdateNotificationsClick() {
        startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
            putExtra("android.provider.extra.APP_PACKAGE", SportsApp.get.applicationContext.packageName)
        })
    }

}
