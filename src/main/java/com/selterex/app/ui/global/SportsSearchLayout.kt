/*
 * Once its children are inflated, this search bar container takes the theme color as its
 * background. It keeps the SearchView with id j2 expanded with a "Search" hint and gives the
 * search plate's parent a rounded background.
 */
package com.selterex.app.ui.global

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.R
import com.selterex.app.model.Settings
import com.selterex.app.R as AppR

class SportsSearchLayout : FrameLayout {
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Caches findViewById results by id. getOrPut treats a stored null as absent, so an id that
     * finds nothing is looked up again on every call.
     */
    private val viewCache = HashMap<Int, View?>()

    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val settings = Settings.getInstance()

        setBackgroundColor(settings.theme.color)

        findViewById<SearchView>(AppR.id.j2).apply {
            setIconifiedByDefault(false)
            queryHint = "Search"
        }
        // search_plate is the query box inside the appcompat SearchView; the background goes on
        // its parent, not on the plate itself.
        findViewById<ViewGroup>(R.id.search_plate)?.parent?.let {
            (it as? ViewGroup)?.setBackgroundResource(com.sports.scores.football.schedule.kansas_city.chiefs.R.drawable.background_search_rounded)
        }
    }
}
