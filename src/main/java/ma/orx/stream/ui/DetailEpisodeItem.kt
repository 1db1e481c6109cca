/*
 * Renders a lazy-list row of previous/next episode buttons, followed by a fixed 20dp gap. Which
 * buttons appear depends on the shared currentEp state compared against 1 and episodeCount. That
 * state is read during composition, so a change to it recomposes the row. Each click hands the
 * neighbouring episode number, the count, detail.title and selectedId (as the version argument) to
 * onWatch.
 */
package ma.orx.stream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ma.orx.stream.data.DetailResponse
import ma.orx.stream.ui.theme.OrxPalette

// Buttons to step to the previous or next episode; the episode is read when clicked.
@Composable
internal fun LazyItemScope.DetailEpisodeItem(
    currentEp: MutableState<Int>,
    episodeCount: Int,
    onWatch: (episode: Int, episodeCount: Int, title: String, version: String) -> Unit,
    detail: DetailResponse,
    selectedId: String,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With currentEp at 1 the previous button is omitted; if episodeCount is also 1 or less,
        // neither button shows and the Row stays empty.
        if (currentEp.value > 1) {
            // currentEp is not a key because the lambda reads its value at click time, so the
            // cached lambda stays correct as the episode changes; at episode 3 it passes 2.
            val prevOnClick = remember(onWatch, episodeCount, detail, selectedId) {
                { onWatch(currentEp.value - 1, episodeCount, detail.title, selectedId) }
            }
            // Clipping before background and clickable rounds both the fill and the click ripple
            // to 12dp corners.
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(OrxPalette.accent)
                    .clickable(onClick = prevOnClick)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                Text("الحلقة السابقة", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
        // At episode 3 of 3 only the previous button shows; at 1 of 3 only this one, which sends
        // episode 2 with count 3.
        if (currentEp.value < episodeCount) {
            val nextOnClick = remember(onWatch, episodeCount, detail, selectedId) {
                { onWatch(currentEp.value + 1, episodeCount, detail.title, selectedId) }
            }
            Box(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(OrxPalette.accent)
                    .clickable(onClick = nextOnClick)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            ) {
                Text("الحلقة التالية", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
    // It sits outside the Row, so the gap remains even when no button is drawn.
    Spacer(Modifier.height(20.dp))
}
