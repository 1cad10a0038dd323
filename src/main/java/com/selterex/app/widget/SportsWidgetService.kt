package com.selterex.app.widget

import android.content.Intent
import android.widget.RemoteViewsService

/** Hands each widget's list (SportsWidgetProvider.onUpdate) a factory of this week's game rows. */
class SportsWidgetService : RemoteViewsService() {
    /**
     * Each call builds a new factory from the application context; the intent's extras are not
     * read.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = SportsRemoteViewFactory(applicationContext)
}
