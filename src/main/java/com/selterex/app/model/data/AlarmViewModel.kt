package com.selterex.app.model.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.selterex.library.base.model.Alarm
import com.selterex.library.base.model.Alarmable
import com.selterex.library.base.repository.AlarmRepo
import timber.log.Timber

/** The alerts set for games and teams, over the library's [AlarmRepo]. */
class AlarmViewModel : ViewModel() {

    /** All alarms again after every change. */
    val alarms: LiveData<Collection<Alarm>>
        get() = AlarmRepo.alarmsObservable

    /**
     * Stores [alarm] for [alarmable]; one with nothing on is removed. [hasTeamAlarm] tells that a
     * team's alarm covers the game too: with no push topics in this build, the team's alarm needs
     * nothing more than the stored game alarm, so it is only logged.
     */
    fun saveAlarm(alarm: Alarm, alarmable: Alarmable, hasTeamAlarm: Boolean) {
        Timber.i("saveAlarm ${alarmable.alarmId}, empty=${alarm.isEmpty}, teamAlarm=$hasTeamAlarm")
        // hasTeamAlarm changes nothing that is stored: the same call is made with or without it.
        AlarmRepo.saveAlarm(alarm, alarmable)
    }

    fun clearAll() {
        // Every alarm goes; observers of alarms hear the new, empty set.
        AlarmRepo.clearAll()
    }
}
