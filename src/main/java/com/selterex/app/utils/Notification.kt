package com.selterex.app.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import com.selterex.app.SportsApp

/**
 * In-app messages: a Snackbar on the notification layout of the activity in front, or a Toast
 * when that activity has none (or no activity is in front). Callable from any thread; the message
 * is shown on the main thread.
 */
object Notification {

    /**
     * Bound to the main looper, so posted messages show on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** A blank or null text shows nothing. */
    fun show(text: String?) {
        post(text, 0, null)
    }

    /** With an action button labelled [action] that runs [onAction]; the Toast fallback has no button. */
    fun show(text: String, @StringRes action: Int, onAction: () -> Unit) {
        post(text, action, onAction)
    }

    fun showMessage(text: String) = show(text)

    fun showError(text: String) = show(text)

    private fun post(text: String?, @StringRes action: Int, onAction: (() -> Unit)?) {
        // Blank text is dropped on the caller's thread, before any hop.
        if (text.isNullOrBlank()) return
        onMainThread {
            // The front activity is looked up when the block runs, not when show was called.
            val layout = SportsApp.get.sportsActivity?.notificationLayout
            if (layout == null) {
                Toast.makeText(SportsApp.get, text, Toast.LENGTH_LONG).show()
                return@onMainThread
            }
            val snackbar = Snackbar.make(layout, text, Snackbar.LENGTH_LONG)
            // The button needs both a label and a callback. A label id of 0 means no button.
            if (onAction != null && action != 0) {
                snackbar.setAction(action) { onAction() }
            }
            snackbar.show()
        }
    }

    private fun onMainThread(block: () -> Unit) {
        // On the main thread the message shows at once; from other threads it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
