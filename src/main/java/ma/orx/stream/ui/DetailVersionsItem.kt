/*
 * Draws a row of equal-width tappable tiles, one per version, and highlights the tile whose id
 * equals selectedId. The selection state lives with the caller: a tap only reports the tile's id
 * and then a starting episode number, and the highlight moves once the caller passes back a new
 * selectedId.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ma.orx.stream.data.DetailVersion
import ma.orx.stream.ui.theme.OrxPalette

@Composable
fun LazyItemScope.DetailVersionsItem(
    versions: List<DetailVersion>,
    selectedId: String,
    onVersionChange: (String) -> Unit,
    onFirstEpInVersion: (Int) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Because every tile has weight 1f, the row's width minus the 10dp gaps is split evenly,
        // so three versions each get one third.
        versions.forEach { v ->
            val active = selectedId == v.id
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (active) OrxPalette.accent else OrxPalette.bg2)
                    .clickable {
                        onVersionChange(v.id)
                        // This runs after onVersionChange. A version with an empty episode list
                        // falls back to episode 1, so the callback always gets a number.
                        onFirstEpInVersion(v.episodes.firstOrNull() ?: 1)
                    }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label shows the episode count, for example "Sub (12)" for twelve episodes.
                Text(
                    "${v.label} (${v.episodes.size})", 
                    color = if (active) Color.White else MaterialTheme.colorScheme.onBackground,
                    fontSize = 16.sp, 
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
    Spacer(Modifier.height(20.dp))
}
