package ma.orx.stream.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Hands the stream to another video player app. Without a URL nothing happens, and when no app
 * can play it the tap is ignored. type and poster are part of the call but no player reads them.
 */
fun openInStreamFyPlayer(context: Context, url: String?, type: String, title: String, poster: String?) {
    if (url.isNullOrBlank()) return
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.parse(url), "video/*")
        // Players differ in which extra they read for the title, so both are set.
        putExtra(Intent.EXTRA_TITLE, title)
        putExtra("title", title)
        // The context may not be an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
}
