package ma.orx.stream.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Asks what to do when the connection is too weak for smooth playback: keep playing anyway, or
// leave the player. Dismissing the dialog counts as playing anyway.
@Composable
fun LowConnectionDialog(onPlayAnyway: () -> Unit, onWatchOffline: () -> Unit) {
    AlertDialog(
        onDismissRequest = onPlayAnyway,
        confirmButton = {
            TextButton(onClick = onPlayAnyway) { Text("كمّل التشغيل") }
        },
        dismissButton = {
            TextButton(onClick = onWatchOffline) { Text("خرج") }
        },
        title = { Text("الاتصال ضعيف") },
        text = { Text("الإنترنت ضعيف دابا، الفيديو يقدر يتقطّع. بغيتي تكمّل ولا تخرج؟") },
    )
}
