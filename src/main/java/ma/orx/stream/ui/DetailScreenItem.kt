/*
 * Draws a pill-shaped play button inside a lazy list item, followed by a fixed gap. Tapping it
 * works out an episode number and passes it to onWatch, along with episodeCount, the detail's
 * title and selectedId. For series, the label follows currentEpState.
 */
package ma.orx.stream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ma.orx.stream.data.DetailResponse
import ma.orx.stream.ui.theme.OrxPalette

/**
 * currentEpState is read twice: during composition for the label, and again at tap time for the
 * value passed to onWatch.
 */
@Composable
internal fun LazyItemScope.DetailScreenItem(
    isMovie: Boolean,
    shownCount: Int,
    onWatch: (episode: Int, episodeCount: Int, title: String, version: String) -> Unit,
    episodeCount: Int,
    detail: DetailResponse,
    selectedId: String,
    currentEpState: MutableState<Int>,
) {
    // clip comes before background so the fill is rounded, and 999.dp makes it a full pill.
    // clickable comes before the vertical padding, so the whole padded area takes taps.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(OrxPalette.accent)
            .clickable {
                // Movies use episode 0; series clamp the current episode to the shown range
                val ep = if (isMovie) 0 else currentEpState.value.coerceIn(1, shownCount.coerceAtLeast(1))
                // selectedId fills the version argument. For example, currentEpState 7 with
                // shownCount 5 sends 5, and shownCount 0 narrows the range to 1..1, so it sends 1.
                onWatch(ep, episodeCount, detail.title, selectedId)
            }
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier
                    .width(22.dp)
                    .height(22.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(6.dp))
            // Reading currentEpState.value here makes the label recompose whenever the episode
            // changes.
            Text(
                if (isMovie) "مشاهدة" else "مشاهدة الحلقة ${currentEpState.value}",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
    }
    // Sits outside the Box, so the gap follows the button within the same list item.
    Spacer(Modifier.height(20.dp))
}
