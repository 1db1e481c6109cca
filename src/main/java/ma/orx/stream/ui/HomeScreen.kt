/*
 * Builds the home screen from one network fetch plus locally stored continue-watching entries. The
 * first composition starts a single load through Repository.home(). The first item of the row
 * keyed "trending" becomes the hero, and a second effect fetches that item's detail to get its
 * backdrop and overview. The screen shows a spinner while loading and an empty state on failure.
 * Once loaded it shows a lazy column with the hero, the continue-watching row, and every other
 * non-empty row with a header. Navigation goes back out through the onItemClick, onPlay and
 * onBrowse callbacks.
 */
package ma.orx.stream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ma.orx.stream.data.CwEntry
import ma.orx.stream.data.DetailResponse
import ma.orx.stream.data.HomeResponse
import ma.orx.stream.data.MediaItem
import ma.orx.stream.data.OrxStore
import ma.orx.stream.data.Repository
import ma.orx.stream.data.formatCount
import ma.orx.stream.ui.theme.OrxColors
import ma.orx.stream.ui.theme.OrxPalette

@Composable
fun HomeScreen(
    store: OrxStore,
    onItemClick: (MediaItem) -> Unit,
    onPlay: (MediaItem) -> Unit,
    onBrowse: (String) -> Unit,
) {
    // A null home means the data is either still loading or failed to load, and error tells the
    // two apart. All four values survive recomposition through remember.
    var home by remember { mutableStateOf<HomeResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var heroDetail by remember { mutableStateOf<DetailResponse?>(null) }
    // Seeded from the store so saved entries can appear before the network returns. It is read
    // again after a successful load.
    var cw by remember { mutableStateOf(store.continueWatching()) }

    // The Unit key means this runs once per entry into composition. On an exception home stays
    // null and the message is stored, with the fixed text used when the exception has no message.
    LaunchedEffect(Unit) {
        try {
            home = Repository.home()
            cw = store.continueWatching()
        } catch (e: Exception) {
            error = e.message ?: "تعذر تحميل الصفحة الرئيسية"
        }
    }

    // Recomputed on each recomposition. It is null while home is null, when no row has key
    // "trending", or when that row has no items.
    val trending = home?.rows?.firstOrNull { it.key == "trending" }?.items?.firstOrNull()
    // Keyed on type, id and slug, so the detail is fetched again only when the hero's identity
    // changes. While there is no trending item the effect returns at once.
    LaunchedEffect(trending?.type, trending?.id, trending?.slug) {
        val t = trending ?: return@LaunchedEffect
        try {
            // The id, as a string, is preferred, then the slug, then an empty string; for example
            // id 42 with slug "x" sends "42". A failure leaves heroDetail null, so HeroCard falls
            // back to the poster and shows no overview.
            heroDetail = Repository.detail(t.type, t.id?.toString() ?: t.slug ?: "")
        } catch (_: Exception) {
            heroDetail = null
        }
    }

    when {
        // The order of the branches matters: the spinner shows only while neither a result nor an
        // error exists, and the next branch catches the failure case.
        home == null && error == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
            CircularProgressIndicator(color = OrxPalette.accent)
        }
        home == null -> OrxEmpty(error ?: "تعذر تحميل الصفحة الرئيسية")
        else -> {
            // By this branch the earlier cases have covered every null home.
            val rows = home!!.rows
            LazyColumn(Modifier.fillMaxSize()) {
                // The hero's whole card and its play pill play the trending item, while its browse
                // pill opens the "newest" listing.
                if (trending != null) item {
                    HeroCard(trending, heroDetail, onPlay = { onPlay(trending) }, onBrowse = { onBrowse("newest") })
                }
                // The header and the row share one lazy item so they scroll as a unit.
                if (cw.isNotEmpty()) {
                    item {
                        SectionHead("متابعة المشاهدة")
                        LazyRowCw(cw, onItemClick)
                    }
                }
                // LazyColumn requires unique keys, so two rows with the same key would fail at
                // runtime. The trending row is skipped here because it already appears as the
                // hero, and empty rows render nothing.
                items(rows, key = { it.key }) { row ->
                    if (row.key != "trending" && row.items.isNotEmpty()) {
                        SectionHead(row.title, row.items.size, withViewAll = true) { onBrowse(row.key) }
                        RowOfItems(row.items, onItemClick)
                    }
                }
                item { Spacer(Modifier.height(48.dp)) }
            }
        }
    }
}

/**
 * Each continue-watching entry becomes a card 126 dp wide, and a tap passes entry.item on. Entry
 * keys must be unique within the list.
 */
@Composable
private fun LazyRowCw(cw: List<CwEntry>, onItemClick: (MediaItem) -> Unit) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(cw, key = { it.key }) { entry ->
            MediaCard(entry.item, Modifier.width(126.dp), onClick = { onItemClick(entry.item) })
        }
    }
}

/**
 * Draws a 420 dp tall banner where a tap anywhere plays the item. The image goes first, then the
 * two gradient boxes are stacked above it in declaration order, and the text column goes last.
 */
@Composable
private fun HeroCard(
    item: MediaItem,
    detail: DetailResponse?,
    onPlay: () -> Unit,
    onBrowse: () -> Unit,
) {
    // The backdrop from the detail wins, then the item's poster is used. When neither exists, a
    // plain posterBg box fills the space instead.
    val bg = detail?.backdrop ?: item.poster
    // A blank overview counts as absent, so no empty paragraph or extra spacing is drawn.
    val overview = detail?.overview?.takeIf { it.isNotBlank() }

    Box(
        Modifier
            .fillMaxWidth()
            .height(420.dp)
            .clickable(onClick = onPlay),
        contentAlignment = Alignment.TopStart,
    ) {
        if (bg != null) {
            AsyncImage(
                model = bg,
                contentDescription = item.title,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(Modifier.matchParentSize().background(OrxPalette.posterBg))
        }

        // The vertical gradient's last stop is the theme background colour, so the banner's bottom
        // edge meets the list below it.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color(0x8C07070D),
                    0.35f to Color(0x2607070D),
                    0.78f to Color(0xEB07070D),
                    1f to MaterialTheme.colorScheme.background,
                ),
            ),
        )
        // The horizontal gradient fades to transparent toward the end edge, which leaves that side
        // of the image uncovered.
        Box(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to Color(0xD907070D),
                    0.55f to Color(0x4007070D),
                    1f to Color.Transparent,
                ),
            ),
        )

        // Anchored to the bottom-start corner, so the text sits over the lower part of the
        // gradients.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 28.dp, end = 28.dp, bottom = 24.dp),
        ) {
            Text(
                "الأحدث على ORX STREAM",
                color = OrxPalette.accent2,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                item.title,
                color = OrxColors.DarkText,
                style = MaterialTheme.typography.displaySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(12.dp))
            // Uses the shared meta row with the hero's own text colour.
            MetaRow(item.year, item.rating, item.views, OrxColors.DarkNavText)
            if (overview != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    overview,
                    color = OrxColors.DarkDesc,
                    fontSize = 15.sp,
                    lineHeight = 27.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.Top) {
                // A 999 dp corner radius gives the pill fully rounded ends at any height. The
                // border is added only when the palette reports a light theme.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White)
                        .then(if (OrxPalette.isLight()) Modifier.border(1.dp, OrxPalette.border, RoundedCornerShape(999.dp)) else Modifier)
                        .clickable(onClick = onPlay)
                        .padding(horizontal = 28.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.PlayArrow, null, Modifier.size(20.dp), tint = Color(0xFF111111))
                        Spacer(Modifier.width(8.dp))
                        Text("تشغيل", color = Color(0xFF111111), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Calls onBrowse, which the caller points at the "newest" listing.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(OrxPalette.ghostBg)
                        .then(if (OrxPalette.isLight()) Modifier.border(1.dp, OrxPalette.ghostBorder, RoundedCornerShape(999.dp)) else Modifier)
                        .clickable(onClick = onBrowse)
                        .padding(horizontal = 22.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("تصفح الأفلام", color = OrxPalette.ghostFg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Year, rating and views of a title, as on the home hero and the detail page. Null or zero
// ratings are hidden. One decimal is shown, e.g. 7.26 → "7.3".
@Composable
internal fun MetaRow(year: String?, rating: Float?, views: Int, textColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each part adds its own trailing spacer, so a hidden part leaves no gap behind.
        if (!year.isNullOrBlank()) {
            Text(year, color = OrxPalette.gold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(14.dp))
        }
        // The check is greater than zero, so negative ratings are hidden as well.
        if (rating != null && rating > 0) {
            Icon(Icons.Filled.Star, null, Modifier.size(16.dp), tint = OrxPalette.gold)
            Spacer(Modifier.width(4.dp))
            Text(String.format("%.1f", rating), color = textColor, fontSize = 14.sp)
            Spacer(Modifier.width(14.dp))
        }
        // Zero or negative views hide the views part entirely. Views is the last part, so it needs
        // no trailing spacer.
        if (views > 0) {
            Icon(Icons.Filled.Visibility, null, Modifier.size(16.dp), tint = textColor)
            Spacer(Modifier.width(4.dp))
            Text(formatCount(views), color = textColor, fontSize = 14.sp)
        }
    }
}
