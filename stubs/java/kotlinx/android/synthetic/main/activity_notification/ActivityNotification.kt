// Stands in for the Kotlin Android Extensions accessors of activity_notification (the compiler plugin can't run here).
package kotlinx.android.synthetic.main.activity_notification

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.selterex.app.ui.views.WheelPicker
import com.sports.scores.football.schedule.kansas_city.chiefs.R

/**
 * Finds each view of the notification layout by id on every read, with no cache, unlike the
 * plugin's accessors, which keep found views in a per-activity cache.
 */
val Activity.headerView: TextView get() = findViewById(R.id.headerView)
val Activity.changeTimeLink: TextView get() = findViewById(R.id.changeTimeLink)
val Activity.timeLayout: LinearLayout get() = findViewById(R.id.timeLayout)
val Activity.timePicker: WheelPicker get() = findViewById(R.id.timePicker)
val Activity.gameStartSwitch: SwitchCompat get() = findViewById(R.id.gameStartSwitch)
val Activity.gameStartBorder: View get() = findViewById(R.id.gameStartBorder)
val Activity.pushScoresSwitch: SwitchCompat get() = findViewById(R.id.pushScoresSwitch)
val Activity.pushRedzoneSwitch: SwitchCompat get() = findViewById(R.id.pushRedzoneSwitch)
val Activity.pushPeriodSwitch: SwitchCompat get() = findViewById(R.id.pushPeriodSwitch)
val Activity.pushOvertimeSwitch: SwitchCompat get() = findViewById(R.id.pushOvertimeSwitch)
val Activity.pushCloseGameSwitch: SwitchCompat get() = findViewById(R.id.pushCloseGameSwitch)
val Activity.pushCloseGameBorder: View get() = findViewById(R.id.pushCloseGameBorder)
val Activity.pushEndGameSwitch: SwitchCompat get() = findViewById(R.id.pushEndGameSwitch)
val Activity.selectAll: View get() = findViewById(R.id.selectAll)
val Activity.clearAll: View get() = findViewById(R.id.clearAll)
val Activity.cancel: View get() = findViewById(R.id.cancel)
val Activity.done: View get() = findViewById(R.id.done)
