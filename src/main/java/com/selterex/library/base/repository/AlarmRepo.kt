package com.selterex.library.base.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.selterex.library.base.db.Db
import com.selterex.library.base.model.Alarm
import com.selterex.library.base.model.Alarmable

/**
 * The alerts set for games and teams, kept on this device. (Push topics would be subscribed here;
 * this build has no messaging project, so the alarms are only stored.)
 */
object AlarmRepo {

    /**
     * Written with postValue, so changes may come from any thread; several posts before the main
     * thread runs deliver only the last.
     */
    private val alarmsLive = MutableLiveData<Collection<Alarm>>()

    /** All alarms again after every change. */
    val alarmsObservable: LiveData<Collection<Alarm>>
        get() = alarmsLive

    /**
     * Keyed by the alarmable's alarmId; null when none is stored.
     */
    fun getAlarm(alarmId: String): Alarm? = Db.get("alarm", alarmId, Alarm::class.java)

    fun getAlarms(): List<Alarm> = Db.query("alarm", Alarm::class.java)

    /** Stores the alarm of [alarmable]; one with no alert on is removed. */
    fun saveAlarm(alarm: Alarm, alarmable: Alarmable) {
        // An alarm with nothing switched on is not stored: its row, found by the alarmable's id,
        // is deleted.
        if (alarm.isEmpty) {
            Db.delete("alarm", "id = ?", arrayOf(alarmable.alarmId))
        } else {
            // Replaces any row with the same id, so saving again overwrites the earlier alarm.
            Db.replace("alarm", listOf(Db.row(alarmable.alarmId, alarm, Alarm::class.java)))
        }
        // Observers get the stored list after both the delete and the replace.
        refreshAlarms()
    }

    fun clearAll() {
        Db.delete("alarm")
        refreshAlarms()
    }

    /** Reads the stored alarms again and hands them to the observers. */
    fun refreshAlarms() {
        // Reads the database on the calling thread and posts the result to the main thread.
        alarmsLive.postValue(getAlarms())
    }
}
