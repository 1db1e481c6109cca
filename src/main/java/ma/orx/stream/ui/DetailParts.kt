/*
 * Draws the parts of the detail page from a DetailResponse: a header over the backdrop, the
 * overview text, an episodes heading and one chip per episode. None of them keeps state of its
 * own. The chips write the picked episode into the caller's currentEp and then call onWatch, so
 * the highlight and playback follow from the same value. The header and overview each end with
 * their own spacer, which sets the gap before the next part.
 */
package ma.orx.stream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import ma.orx.stream.data.DetailResponse
import ma.orx.stream.ui.theme.OrxPalette

/**
 * Top of the detail page: the backdrop (or the poster when there is none) fading into the page,
 * with the type label, title, year, rating, views and genres over its lower part.
 */
@Composable
fun DetailHeader(d: DetailResponse, typeBg: Color, typeLabel: String) {
    // The backdrop is preferred; the poster stands in only when the backdrop is null.
    val bg = d.backdrop ?: d.poster
    Box(
        Modifier
            .fillMaxWidth()
            .height(320.dp),
    ) {
        if (bg != null) {
            AsyncImage(
                model = bg,
                contentDescription = d.title,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // With neither image, a plain posterBg block keeps the 320 dp height and the fade over
            // it unchanged.
            Box(Modifier.matchParentSize().background(OrxPalette.posterBg))
        }
        // Fades into the theme background at the bottom, so the text below reads in both themes.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.45f to MaterialTheme.colorScheme.background.copy(alpha = 0.35f),
                    1f to MaterialTheme.colorScheme.background,
                ),
            ),
        )

        // Aligned to the bottom of the header, so the text sits over the faded part and grows
        // upward when genres are added.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        ) {
            // A 999 dp corner radius rounds the ends fully whatever the label's length; the
            // padding comes after the background, so it lies inside the colour.
            Text(
                typeLabel,
                Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(typeBg)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                d.title,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            MetaRow(d.year, d.rating, d.views, OrxPalette.navText)
            // Shown only for a non-null, non-empty list; ["Drama", "Crime"] gives "Drama · Crime".
            if (!d.genres.isNullOrEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(d.genres.joinToString(" · "), color = OrxPalette.muted, fontSize = 13.sp)
            }
        }
    }
    // Emitted after the Box, into the caller's layout, so the gap follows the header in whatever
    // column holds it.
    Spacer(Modifier.height(16.dp))
}

/** The overview text; DetailScreen adds this item only when the overview is not blank. */
@Composable
fun DetailOverview(d: DetailResponse) {
    // 27 sp lines for 15 sp text give a line spacing of 1.8.
    Text(
        d.overview.orEmpty(),
        Modifier.padding(horizontal = 16.dp),
        color = OrxPalette.desc,
        fontSize = 15.sp,
        lineHeight = 27.sp,
    )
    Spacer(Modifier.height(20.dp))
}

/** The episodes heading, with the shown version's episode count beside it. */
@Composable
fun EpisodesHeader(count: Int) {
    // Only the title and count are passed, so the heading shows no "view all".
    SectionHead("الحلقات", count)
}

/**
 * One chip per episode, the current one in the accent colour. Tapping a chip makes it the
 * current episode and plays it.
 */
@Composable
internal fun DetailEpisodeRows(
    shownEps: List<Int>,
    onWatch: (Int, Int, String, String) -> Unit,
    episodeCount: Int,
    d: DetailResponse,
    selectedId: String,
    currentEp: MutableState<Int>,
) {
    // Chips are emitted straight into the caller's container, in shownEps order; an empty list
    // gives no chips, and a repeated number gives a repeated chip.
    shownEps.forEach { ep ->
        val current = ep == currentEp.value
        // widthIn keeps short numbers at least 52 dp wide, so "1" and "12" match; clip comes
        // before background and clickable, so both the colour and the ripple follow the rounded
        // corners.
        Box(
            Modifier
                .widthIn(min = 52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (current) OrxPalette.accent else OrxPalette.bg2)
                .clickable {
                    // currentEp is set first, so the highlight moves to this chip whatever onWatch
                    // goes on to do.
                    currentEp.value = ep
                    // Every chip passes the same episodeCount, title and selectedId; only the
                    // episode number differs.
                    onWatch(ep, episodeCount, d.title, selectedId)
                }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // White on the accent chip, onBackground on bg2, so the number reads in both themes.
            Text(
                "$ep",
                color = if (current) Color.White else MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
