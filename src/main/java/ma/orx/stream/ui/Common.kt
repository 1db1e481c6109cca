package ma.orx.stream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ma.orx.stream.data.MediaItem
import ma.orx.stream.ui.theme.OrxPalette

/** Centred text for an empty list or a failed load, filling the space it is given. */
@Composable
fun OrxEmpty(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = OrxPalette.muted, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Head of a row: the title, then the item count when given, and "view all" at the far end when
 * withViewAll is set.
 */
@Composable
fun SectionHead(
    title: String,
    count: Int? = null,
    withViewAll: Boolean = false,
    onViewAll: () -> Unit = {},
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
        if (count != null) {
            Spacer(Modifier.width(8.dp))
            Text("$count", color = OrxPalette.muted, fontSize = 13.sp)
        }
        // The spacer takes the free width, which pushes "view all" to the end of the row.
        Spacer(Modifier.weight(1f))
        if (withViewAll) {
            Text(
                "عرض الكل",
                Modifier.clickable(onClick = onViewAll).padding(horizontal = 4.dp, vertical = 2.dp),
                color = OrxPalette.accent2,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** A horizontal row of cards, laid out as the continue-watching row lays out its own. */
@Composable
fun RowOfItems(items: List<MediaItem>, onItemClick: (MediaItem) -> Unit) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(items) { item ->
            MediaCard(item, Modifier.width(126.dp), onClick = { onItemClick(item) })
        }
    }
}

/**
 * A poster over its title. The poster box is filled with posterBg, so an item without a poster
 * (or one still loading) shows that colour instead.
 */
@Composable
fun MediaCard(item: MediaItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.clickable(onClick = onClick)) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(10.dp))
                .background(OrxPalette.posterBg),
        ) {
            // The image has no content description because the title below labels the card.
            if (item.poster != null) {
                AsyncImage(
                    model = item.poster,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            item.title,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A grid cell of the browse screen: the same card, as wide as its cell. */
@Composable
fun BrowseItemCard(item: MediaItem, onItemClick: (MediaItem) -> Unit) {
    MediaCard(item, Modifier.fillMaxWidth(), onClick = { onItemClick(item) })
}
