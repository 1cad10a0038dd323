/*
 * Hosts the app's main screens as fragments in one container, switched from a navigation drawer
 * and tagged by class simple name so an existing instance is reused instead of rebuilt. onCreate
 * picks the first screen from a settings-restart extra, a one-shot game list flag or the last
 * saved screen key, and incoming intents are handled both on new intents and again after each
 * resume. The checked drawer item is saved and restored across recreation, and public toolbar
 * methods switch the toolbar and the drawer toggle between menu mode and back-arrow mode. Play
 * in-app update checks and an interstitial ad are also driven from here.
 */
package com.selterex.app.ui.activities

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.iterator
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.transition.Fade
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.android.play.core.tasks.Task
import com.selterex.app.AppConfig
import com.selterex.app.R
import com.selterex.app.ads.adapters.AdMobAdapter
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.model.Settings
import com.selterex.app.model.data.AppViewModel
import com.selterex.app.notification.PushNotificationManager
import com.selterex.app.ui.draft.DraftFilterActivity
import com.selterex.app.ui.draft.DraftFragment
import com.selterex.app.ui.fragments.BaseFragment
import com.selterex.app.ui.fragments.GameListFragment
import com.selterex.app.ui.fragments.NewsFragment
import com.selterex.app.ui.fragments.SettingsFragment
import com.selterex.app.ui.fragments.StandingsFragment
import com.selterex.app.ui.stats.StatLeadersFragment
import com.selterex.app.ui.team.TeamListFragment
import com.selterex.app.ui.views.SportsMainToolbar
import com.selterex.app.utils.ActivityHelper
import com.selterex.app.utils.ConnectionChecker
import com.selterex.app.utils.DeviceUtils
import com.selterex.library.base.extensions.isOlderThan
import com.selterex.library.base.extensions.runDelayed
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.launch
import timber.log.Timber

class MainActivity : SportsActivity(), NavigationView.OnNavigationItemSelectedListener {

    companion object {
        /**
         * onActivityResult matches this code together with RESULT_OK before it considers showing
         * the interstitial.
         */
        const val GAME_LIST_CLOSED_REQUEST_CODE = 1878
    }

    /**
     * Bundle key under which onSaveInstanceState stores the checked drawer item id and
     * onRestoreInstanceState reads it back.
     */
    private val keyMenuItemId = "menuItemId"
    /**
     * Null until onCreate builds it, so the toolbar mode methods use safe calls and skip the
     * toggle if they run earlier.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Passed to both update flows as the request code for their result.
     */
    private val appUpdateRequestCode = 78
    /**
     * Assigned only in onCreate's non-settings branch, so the settings-restart path leaves it
     * unset and readers must check isInitialized first.
     */
    private lateinit var interstitialAd: InterstitialAd
    private val model by viewModels<AppViewModel>()

    /**
     * Looked up through findViewById on every access rather than cached.
     */
    private val toolBar: SportsMainToolbar
        get() = findViewById(R.id.toolbar)

    override val layoutResourceId: Int
        get() = R.layout.activity_main

    override val notificationLayout: CoordinatorLayout
        get() = findViewById(R.id.coordinatorLayout)

    /**
     * Asks the Play update manager once for update info and starts an update flow when the
     * availability and allowed-type codes match. Any exception from reading the task result or
     * starting the flow is logged instead of crashing the activity.
     */
    private fun checkForAppUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.appUpdateInfo.addOnCompleteListener(object : OnCompleteListener<AppUpdateInfo> {
            override fun onComplete(task: Task<AppUpdateInfo>) {
                try {
                    val appUpdateInfo = task.result
                    Timber.i("code: ${appUpdateInfo.availableVersionCode()}")
                    if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(1)) {
                        // The same task result is passed on, with this activity as the host and
                        // appUpdateRequestCode for the result.
                        appUpdateManager.startUpdateFlowForResult(task.result, 1, this@MainActivity, appUpdateRequestCode)
                    }
                } catch (ex: Exception) {
                    Timber.e(ex, "checkAppUpdate, addOnCompleteListener")
                }

            }
        })
    }

    /**
     * After the game screen closes with RESULT_OK, an interstitial is shown only if the rate
     * prompt condition holds and the ad has finished loading.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                GAME_LIST_CLOSED_REQUEST_CODE -> {
                    if (AppConfig.shouldShowRatePrompt) {
                        if (::interstitialAd.isInitialized && interstitialAd.isLoaded)
                            interstitialAd.show()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * When a game id is present, the game screen opens and the extra is removed from the
     * activity's own intent; a screen action is removed the same way once its screen is shown.
     * This matters because onPostResume re-checks that intent on every resume and would otherwise
     * reopen the game, or the action's screen over the one the user picked, each time.
     */
    private fun checkIntent(intent: Intent) {
        if (intent.hasExtra("gid")) {
            GameActivity.start(intent.getIntExtra("gid", 0), this)
            getIntent().removeExtra("gid")
        } else if (intent.getAction() == "com.sports.schedules.action.NEWS") {
            showBaseFragment(NewsFragment::class.java)
            getIntent().action = null
        } else if (intent.getAction() == "com.sports.schedules.action.STANDINGS") {
            showBaseFragment(StandingsFragment::class.java)
            getIntent().action = null
        } else if (intent.getAction() == "com.sports.schedules.action.STATS") {
            showBaseFragment(StatLeadersFragment::class.java)
            getIntent().action = null
        } else if (intent.getAction() == "com.sports.schedules.action.GAMES") {
            showBaseFragment(GameListFragment::class.java)
            getIntent().action = null
        } else if (intent.getAction() == Intent.ACTION_SEARCH) {
            val fragment = getFragment(TeamListFragment::class.java)
            if (fragment != null) {
                val query = intent.getStringExtra(SearchManager.QUERY)
                query?.let { fragment.searchMade(query) }
            }
        }
    }

    /**
     * Runs on every resume and listens only for success, so a failed lookup is silently ignored.
     * When the availability code matches, it starts the flow again with the same type and request
     * code.
     */
    private fun checkResumeAppUpdate() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.appUpdateInfo.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                try {

                    if (appUpdateInfo.updateAvailability() == 3) {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, this@MainActivity, appUpdateRequestCode)
                    }
                } catch (ex: Exception) {
                    Timber.e(ex, "checkResumeAppUpdate")
                }

            }
        })
    }

    /**
     * Undoes disableToolbarMenu: the hamburger indicator returns, the custom navigation click
     * listener is cleared so the toggle handles clicks again, and the drawer can be swiped open.
     */
    private fun enableToolbarMenu() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        drawerToggle?.setDrawerIndicatorEnabled(true)
        drawerToggle?.setToolbarNavigationClickListener(null)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    /**
     * Finds a fragment by the same simple-name tag that showBaseFragment uses, and returns null
     * when no fragment carries that tag.
     */
    private fun <T> getFragment(cls: Class<T>): T? where T : BaseFragment {
        val tag = cls.simpleName
        return supportFragmentManager.findFragmentByTag(tag) as? T
    }

    /**
     * Any id not listed, including the games entry, maps to GameListFragment. The drawer is closed
     * 200 ms later through runDelayed, separately from the launched switch.
     */
    private fun onMenuItemSelected(itemId: Int) {
        lifecycleScope.launch {
            val cls: Class<out BaseFragment> = when (itemId) {
                R.id.drawer_news -> NewsFragment::class.java
                R.id.drawer_teams -> TeamListFragment::class.java
                R.id.drawer_standings -> StandingsFragment::class.java
                R.id.drawer_stats -> StatLeadersFragment::class.java
                R.id.drawer_settings -> SettingsFragment::class.java
                R.id.drawer_draft -> DraftFragment::class.java
                else -> GameListFragment::class.java
            }
            showBaseFragment(cls)
        }
        lifecycleScope.runDelayed(200L) {
            drawerLayout.closeDrawer(navigationView)
        }
    }


    /**
     * Reuses the tagged fragment if present, otherwise creates one through its no-argument
     * constructor. If creation throws, the error is logged, nothing is committed, and the drawer
     * check below still changes. Example: with no standings fragment present,
     * showBaseFragment(StandingsFragment::class.java) creates one, adds a Fade enter transition
     * where supported, replaces the container under tag "StandingsFragment" and checks
     * drawer_standings.
     */
    private fun <T> showBaseFragment(cls: Class<T>) where T : BaseFragment {
        val simpleName = cls.simpleName
        var baseFragment: BaseFragment? = getFragment(cls)
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        if (baseFragment == null) {
            try {
                baseFragment = cls.newInstance()
                if (DeviceUtils.supportsTransitions()) {
                    baseFragment!!.setEnterTransition(Fade())
                }
            } catch (ex: Exception) {
                Timber.e(ex)
            }
        }
        if (baseFragment != null) {
            val frameLayout = findViewById<FrameLayout>(R.id.fragmentContainer)
            // replace removes whatever the container holds, so only one of these screens is
            // attached there, and the tag is what getFragment later searches for.
            fragmentTransaction.replace(frameLayout!!.id, baseFragment, simpleName)
            // commit only schedules the transaction, so a getFragment call made immediately after
            // may not see the new fragment yet.
            fragmentTransaction.commit()
        }
        // GameListFragment and any unlisted class fall to the games item.
        when (cls) {
            NewsFragment::class.java -> navigationView.setCheckedItem(R.id.drawer_news)
            TeamListFragment::class.java -> navigationView.setCheckedItem(R.id.drawer_teams)
            StandingsFragment::class.java -> navigationView.setCheckedItem(R.id.drawer_standings)
            StatLeadersFragment::class.java -> navigationView.setCheckedItem(R.id.drawer_stats)
            SettingsFragment::class.java -> navigationView.setCheckedItem(R.id.drawer_settings)
            DraftFragment::class.java -> navigationView.setCheckedItem(R.id.drawer_draft)
            else -> navigationView.setCheckedItem(R.id.drawer_games)
        }

    }

    /**
     * Toggles the given drawer view open or closed from its current state.
     */
    private fun toggleDrawer(view: View) {
        if (drawerLayout.isDrawerOpen(view))
            drawerLayout.closeDrawer(view)
        else
            drawerLayout.openDrawer(view)
    }


    /**
     * Switches the toolbar to an up arrow that calls onBackPressed, and locks the drawer closed so
     * it can't be swiped open while in this mode.
     */
    fun disableToolbarMenu() {
        drawerToggle?.setDrawerIndicatorEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle?.setToolbarNavigationClickListener { onBackPressed() }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun hideToolbarSync() {
        toolBar.hideSync()
    }

    /**
     * Back works in order: first it closes an open drawer, then it returns to the game list from
     * any other screen and checks the first menu item, and only when the game list is already
     * present does it leave normally.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            toggleDrawer(navigationView)
        } else if (getFragment(GameListFragment::class.java) == null) {
            showBaseFragment(GameListFragment::class.java)
            val menuItem = navigationView.menu.getItem(0)
            menuItem?.isChecked = true
        } else
            super.onBackPressed()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keep-screen-on window flag follows the setting each time the activity is created,
        // and is cleared when the setting is off.
        if (Settings.instance.keepScreenOn) {
            window!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window!!.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        setSupportActionBar(toolBar)
        drawerToggle = ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolBar,
                R.string.drawer_open,
                R.string.drawer_close)
        // Makes the toggle's indicator match the drawer's current open or closed state.
        drawerToggle!!.syncState()
        navigationView.setNavigationItemSelectedListener(this)
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {


            }

            override fun onDrawerOpened(drawerView: View) {
                // The header is recolored on every open so it follows the currently selected theme
                // color.
                this@MainActivity.findViewById<View>(R.id.drawerHeader).setBackgroundColor(Settings.instance.theme.color)
            }

            override fun onDrawerClosed(drawerView: View) {}

            override fun onDrawerStateChanged(newState: Int) {

            }
        })
        navigationView.itemBackground = Settings.instance.theme.rippleMenuDrawable(true)
        navigationView.menu.getItem(0).setIcon(AppConfig.menuIconRes)
        // restartFromSettings sets this extra. Removing it keeps a later recreation with the same
        // intent from jumping back to settings. The return skips the interstitial, the update
        // check and ActivityHelper.
        if (intent.getBooleanExtra("showSettings", false)) {
            showBaseFragment(SettingsFragment::class.java)
            intent.removeExtra("showSettings")
            return
        } else {
            interstitialAd = AdMobAdapter.createInterstitial(this)
            val prefs = AppPrefs
            // One-shot flag: it is cleared right after use, so only the next launch opens the game
            // list.
            if (prefs.openGameList) {
                showBaseFragment(GameListFragment::class.java)
                prefs.openGameList = false
            } else {
                // Maps the stored screen key to its fragment. Any other non-null value, and a
                // missing key, both show the game list.
                val lastFragment = prefs.lastFragment
                if (lastFragment != null) {
                    when (lastFragment) {
                        "news" -> showBaseFragment(NewsFragment::class.java)
                        "teams" -> showBaseFragment(TeamListFragment::class.java)
                        "stand" -> showBaseFragment(StandingsFragment::class.java)
                        "stats" -> showBaseFragment(StatLeadersFragment::class.java)
                        "draft" -> showBaseFragment(DraftFragment::class.java)
                        else -> showBaseFragment(GameListFragment::class.java)
                    }
                } else {
                    showBaseFragment(GameListFragment::class.java)
                }
            }
        }

        // The update check runs once per creation. Resumes use checkResumeAppUpdate instead.
        if (AppConfig.showUpgrade) checkForAppUpdate()

        ActivityHelper.onMainActivityCreated(this)

    }

    fun onDraftFilterClick() {

        DraftFilterActivity.start(this)
    }

    fun onGameFilterClick() {

        GameFilterActivity.start(this)
    }


    /**
     * The hardware menu key toggles the drawer and consumes the event.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleDrawer(navigationView!!)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returning true marks the tapped item as the selected one.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        onMenuItemSelected(item.itemId)
        return true
    }

    /**
     * The delivered intent is handled directly. getIntent() is not replaced here, so onPostResume
     * still examines the launching intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        checkIntent(intent)
    }

    /**
     * Runs after every resume, so a pending game id or screen action on the activity's intent is
     * acted on even when it arrived at launch.
     */
    override fun onPostResume() {
        super.onPostResume()
        checkIntent(intent)
    }

    protected override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getInt returns 0 when the key is absent, and the > 0 test skips restoring in that case.
        val itemId = savedInstanceState.getInt(keyMenuItemId)
        if (itemId > 0)
            onMenuItemSelected(itemId)
    }

    override fun onResume() {
        super.onResume()
        // Clears all posted push notifications whenever the screen comes to the foreground.
        PushNotificationManager.cancelAll()
        // App data is re-initialized only when connected, and only if the app is flagged offline
        // or the last server check is older than the limit of 75.
        if (ConnectionChecker.isConnected() && (AppConfig.isOffline || model.lastServerCheck.isOlderThan(75))) {
            model.initializeApp()
        }
        if (AppConfig.showUpgrade) checkResumeAppUpdate()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val menu = navigationView.menu
        // Stores only the first checked item. When none is checked, nothing is saved and the
        // restore step does nothing.
        for (item in menu) {
            if (item.isChecked) {
                outState.putInt(keyMenuItemId, item.itemId)
                break
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val info = AppConfig.alertInfo
        if (info != null)
            // The alert is shown on every start while alertInfo is non-null, delayed by 1000 ms.
            lifecycleScope.runDelayed(1000L) { showAlert(info) }

    }

    fun refreshSchedule() {
        val gameListFragment = getFragment(GameListFragment::class.java)
        gameListFragment?.updateSchedule()

    }

    /**
     * Finishes this instance and launches a fresh one carrying showSettings, so the new activity
     * opens directly on the settings screen.
     */
    fun restartFromSettings() {
        finish()
        val restartIntent = Intent(this, MainActivity::class.java)
        restartIntent.putExtra("showSettings", true)
        startActivity(restartIntent)
    }


    /**
     * Only changes the drawer's check mark to the first item. No fragment is shown.
     */
    fun setGameListDrawerSelected() {
        val menuItem = navigationView.menu.getItem(0)
        menuItem.isChecked = true
    }

    fun showToolbarSync() {
        toolBar.showSync()
    }

    fun updateToolbar(@StringRes stringRes: Int) {
        val title = getString(stringRes)
        updateToolbar(title)
    }

    /**
     * updateToolbar already resets the toolbar and enables the menu. The draft layout is applied
     * last so the reset does not undo it.
     */
    fun updateToolbarForDraftList(text: CharSequence) {
        updateToolbar(text)
        hideToolbarSync()
        enableToolbarMenu()
        toolBar.reset()
        toolBar.updateForDraftList(text)
    }

    /**
     * The text is given only to the toolbar's game list mode. The action bar title is left as it
     * was.
     */
    fun updateToolbarForGameList(text: CharSequence, hideNav: Boolean) {
        hideToolbarSync()
        enableToolbarMenu()
        toolBar.reset()
        toolBar.updateForGameList(text, hideNav)
    }

    /**
     * The order matters: updateToolbar clears the toolbar's click listener, so titleClick must be
     * set after it or it would be lost.
     */
    fun updateToolbarForStats(title: String, titleClick: View.OnClickListener) {
        updateToolbar(title)
        toolBar.updateForStats()
        toolBar.setOnClickListener(titleClick)

    }

    /**
     * Base toolbar state that the other update methods build on: sync indicator hidden, drawer
     * menu enabled, title set, custom toolbar mode reset and title click removed.
     */
    fun updateToolbar(title: CharSequence) {
        hideToolbarSync()
        enableToolbarMenu()
        supportActionBar?.title = title
        toolBar.reset()
        toolBar.setOnClickListener(null)

    }
}
