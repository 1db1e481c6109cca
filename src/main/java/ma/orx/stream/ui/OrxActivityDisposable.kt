/*
 * Undoes display changes made for the activity when a Compose disposable effect ends: it clears
 * the requested orientation and shows the status and navigation bars again.
 */
package ma.orx.stream.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class OrxActivityDisposable(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        // Restore the default orientation + show system bars.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // A null activity skips both steps, and a null window skips only the bar change.
        val window = activity?.window
        if (window != null) {
            // Any exception from the insets controller is ignored, so dispose returns normally.
            try {
                WindowInsetsControllerCompat(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            } catch (e: Exception) {
            }
        }
    }
}
