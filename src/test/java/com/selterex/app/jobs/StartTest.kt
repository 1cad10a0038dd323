package com.selterex.app.jobs

import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.R
import com.selterex.app.TestSupport
import com.selterex.app.ui.views.GameView
import com.selterex.library.base.repository.GameRepo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun tearDown() {
        TestSupport.stopServer()
        TestSupport.unpinClock()
    }

    @Test
    fun firstStartWithTheServerDownShowsTheBundledSeasonsCurrentWeek() {
        TestSupport.pinClock()
        val main = TestSupport.launchApp().get()
        val list = main.findViewById<RecyclerView>(R.id.gameList)
        TestSupport.waitFor { (0 until list.childCount).any { list.getChildAt(it) is GameView } }

        assertEquals("Week 14", main.findViewById<TextView>(R.id.toolbarNavText).text.toString())
        assertTrue(GameRepo.getGame(1203)!!.isScheduled)
    }
}
