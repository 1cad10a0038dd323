package com.selterex.app

import android.app.Application
import android.content.Context
import com.selterex.app.ads.adapters.AdMobAdapter
import com.selterex.app.ads.adapters.VerizonAdapter
import com.selterex.app.notification.PushNotificationManager
import com.selterex.app.prefs.AppPrefs
import com.selterex.app.ui.activities.SportsActivity
import com.selterex.library.base.BaseLibrary
import timber.log.Timber

class SportsApp : Application() {

    /**
     * The SportsActivity in front, or null while none is; BaseActivity sets it on resume and clears
     * it on pause, so pushes go to an in-app banner only while the app is showing.
     */
    var sportsActivity: SportsActivity? = null

    // Set as soon as the context is attached: the manifest's receivers (the widget) are built
    // before onCreate and read the settings and the library's tables.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Set before anything else runs, so every later reader of get finds it; get is lateinit
        // and throws if read before this line.
        get = this
        BaseLibrary.init(this)
    }

    override fun onCreate() {
        super.onCreate()
        // One tree per process; a new application in the same process (as in tests) adds none.
        if (Timber.treeCount() == 0) {
            Timber.plant(Timber.DebugTree())
        }

        // Counted on every process start; on the very first start it reads 1, which isFirstLaunch
        // relies on.
        AppPrefs.launchCount = AppPrefs.launchCount + 1
        // Stored on the first start only; 0 or below means it was never stored.
        if (AppPrefs.firstLaunchTime <= 0) {
            AppPrefs.firstLaunchTime = System.currentTimeMillis()
        }

        AdMobAdapter.initializeSdk()
        VerizonAdapter.initialize(this)
        PushNotificationManager.createGeneralChannel(this)
    }

    companion object {
        /** The application, set when its context is attached. */
        lateinit var get: SportsApp
            private set

        /**
         * Throws until attachBaseContext has run, since it goes through get.
         */
        val appContext: Context
            get() = get.applicationContext

        /**
         * The same context as appContext, under the other names callers use.
         */
        fun appContext(): Context = appContext

        fun getContext(): Context = appContext

        fun instance(): SportsApp = get
    }
}
