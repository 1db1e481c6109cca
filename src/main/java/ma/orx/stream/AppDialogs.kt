@file:Suppress("FunctionName")

package ma.orx.stream

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ma.orx.stream.data.AppMessage
import ma.orx.stream.data.OrxStore

// The parts of the message dialogs in MainContent. Each is a plain function handing back the
// lambda, since a composable class instance passed to AlertDialog fails at run time.

// ── Maintenance ───────────────────────────────────────────────────────────
// The dialog can't be dismissed, so its only way out closes the app.
internal fun MaintenanceConfirmButton(activity: MainActivity): @Composable () -> Unit = {
    TextButton(onClick = { activity.finish() }) { Text("سدّ التطبيق") }
}

internal fun MaintenanceTitle(msg: AppMessage): @Composable () -> Unit = { Text(msg.title.orEmpty()) }

internal fun MaintenanceText(msg: AppMessage): @Composable () -> Unit = { Text(msg.text.orEmpty()) }

// ── Update ────────────────────────────────────────────────────────────────
// The link opens outside the app, in the browser or the store.
internal fun UpdateConfirmButton(msg: AppMessage, activity: MainActivity): @Composable () -> Unit = {
    TextButton(onClick = {
        msg.link?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }) { Text("حدّث دابا") }
}

internal fun UpdateDismissAction(updateDismissed: MutableState<Boolean>): @Composable () -> Unit = {
    TextButton(onClick = { updateDismissed.value = true }) { Text("من بعد") }
}

internal fun UpdateTitle(msg: AppMessage): @Composable () -> Unit = { Text(msg.title.orEmpty()) }

internal fun UpdateText(msg: AppMessage): @Composable () -> Unit = { Text(msg.text.orEmpty()) }

// ── Info ──────────────────────────────────────────────────────────────────
// Confirming does what dismissing does: saved in the store so it stays hidden after a restart,
// and added to hiddenInfoIds so the dialog goes at once.
internal fun InfoConfirmButton(
    store: OrxStore,
    msg: AppMessage,
    hiddenInfoIds: MutableState<Set<String>>,
): @Composable () -> Unit = {
    TextButton(onClick = {
        store.dismissMessage(msg.id)
        hiddenInfoIds.value = hiddenInfoIds.value + msg.id
    }) { Text("واخا") }
}

internal fun InfoTitle(msg: AppMessage): @Composable () -> Unit = { Text(msg.title.orEmpty()) }

internal fun InfoText(msg: AppMessage): @Composable () -> Unit = { Text(msg.text.orEmpty()) }
