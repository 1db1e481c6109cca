package ma.orx.stream.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ma.orx.stream.ui.theme.OrxColors

// Seek bar that draws the track, buffered and played parts and a thumb, and seeks on tap or
// at the end of a horizontal drag.
@Composable
private fun PlayerSeekBar(progress: Float, buffered: Float, onSeek: (Float) -> Unit, modifier: Modifier = Modifier) {
    // Fraction under the finger while dragging; null when no drag is in progress.
    val dragFraction = remember { mutableStateOf<Float?>(null) }
    // While a drag is in progress the finger position overrides playback progress, so the thumb
    // follows the finger until release.
    val shown = (dragFraction).value ?: progress

    Box(
        modifier
            .height(28.dp)
            .pointerInput(Unit) {
                // A tap at 150 px on a 300 px bar seeks to 0.5.
                detectTapGestures { offset ->
                    onSeek((offset.x / size.width).coerceIn(0f, 1f))
                }
            }
            .pointerInput(Unit) {
                // The drag starts from the current progress, so a drag that ends without moving
                // seeks to where playback already is rather than jumping. A cancelled drag clears
                // the fraction without seeking.
                detectHorizontalDragGestures(
                    onDragStart = { dragFraction.value = progress },
                    onDragEnd = {
                        dragFraction.value?.let { onSeek(it) }
                        dragFraction.value = null
                    },
                    onDragCancel = { dragFraction.value = null },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        dragFraction.value = (change.position.x / size.width).coerceIn(0f, 1f)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxWidth().height(4.dp)) {
            val w = size.width; val h = size.height; val y = h / 2f
            drawLine(OrxColors.playerSeekTrack, Offset(0f, y), Offset(w, y), strokeWidth = h, cap = StrokeCap.Round)
            // A zero-length line with round caps still draws a dot, so the buffered part is
            // skipped when nothing is buffered.
            if (buffered > 0f) drawLine(OrxColors.playerSeekBuffered, Offset(0f, y), Offset(w * buffered, y), strokeWidth = h, cap = StrokeCap.Round)
            drawLine(OrxColors.darkAccent, Offset(0f, y), Offset(w * shown, y), strokeWidth = h, cap = StrokeCap.Round)
            // The 7 dp thumb is taller than the 4 dp canvas and draws past it, within the 28 dp
            // touch box.
            drawCircle(OrxColors.darkAccent, radius = 7.dp.toPx(), center = Offset(w * shown, y))
        }
    }
}
