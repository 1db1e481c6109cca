/*
 * Shows one media type as a three-column grid that loads from Repository page by page as the user
 * scrolls, with a row of chips that filters it. Four effects share the remembered state. The
 * filter effect replaces the list with page 1 whenever the type, genre or year changes. The scroll
 * watcher only raises page, and the page effect fetches and appends that page. The genres effect
 * loads the chip options. Tapping a chip sets selectedGenre or selectedYear, which relaunches the
 * first-page load.
 */
package ma.orx.stream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.isActive
import ma.orx.stream.data.GenresResponse
import ma.orx.stream.data.MediaItem
import ma.orx.stream.data.Repository
import ma.orx.stream.ui.theme.OrxPalette

/**
 * Maps the type keys to header titles; any other type gets the generic title at the header.
 */
val BrowseTitles = mapOf("movies" to "الأفلام", "series" to "المسلسلات", "anime" to "الأنمي")

/**
 * onItemClick is handed unchanged to each BrowseItemCard.
 */
@Composable
fun BrowseScreen(type: String, onItemClick: (MediaItem) -> Unit) {
    // Holds every loaded page in order: the filter effect replaces it and the page effect appends
    // to it.
    var items by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    // The highest page requested so far. Only the scroll watcher raises it, and the filter effect
    // resets it to 1.
    var page by remember { mutableStateOf(1) }
    // Starts at 1 so the scroll watcher cannot advance before the first response reports the real
    // count.
    var totalPages by remember { mutableStateOf(1) }
    var total by remember { mutableStateOf(0) }
    // Blocks the scroll watcher while a fetch runs, so only one append is requested at a time; it
    // also chooses which spinner is shown.
    var loading by remember { mutableStateOf(false) }
    // Shown only when the list is empty.
    var error by remember { mutableStateOf<String?>(null) }
    var genres by remember { mutableStateOf<GenresResponse?>(null) }
    // The genre filter applies to movies and anime and the year filter to series; both are always
    // passed to browse.
    var selectedGenre by remember { mutableStateOf<String?>(null) }
    var selectedYear by remember { mutableStateOf<String?>(null) }
    // The grid state is the scroll effect's key, and it stays the same object across
    // recompositions, so that effect launches once.
    val gridState = rememberLazyGridState()

    // Load first page when type or filters change
    LaunchedEffect(type, selectedGenre, selectedYear) {
        // The page is reset to 1 before fetching, so results from the old filter are not appended
        // to the new list, and an earlier load's error gives way to this one's result.
        page = 1; items = emptyList(); totalPages = 1; loading = true; error = null
        try {
            val res = Repository.browse(type, 1, selectedGenre, selectedYear)
            items = res.items; totalPages = res.pages; total = res.total
        } catch (e: Exception) { error = e.message ?: "تعذر تحميل القائمة" } finally { loading = false }
    }

    // Load and append the next page whenever the page number advances
    LaunchedEffect(page) {
        // Page 1 is loaded by the filter effect. When a filter change resets page from 3 to 1,
        // this effect relaunches, which cancels any append in flight, and then returns here. The
        // cancelled append leaves error and loading to the first-page load.
        if (page <= 1) return@LaunchedEffect
        loading = true
        try {
            // The keys hold only page, but the filters are still current here, because any filter
            // change resets page and restarts from page 1.
            val res = Repository.browse(type, page, selectedGenre, selectedYear)
            items = items + res.items; totalPages = res.pages; total = res.total
        } catch (e: Exception) { if (isActive) error = e.message ?: "تعذر تحميل المزيد" } finally { if (isActive) loading = false }
    }

    // Infinite scroll — advance the page when near bottom
    LaunchedEffect(gridState) {
        // Emits the index of the last visible cell, or 0 before layout. For example, with 30
        // items, reaching index 21 meets 21 >= 30 - 9 and requests the next page.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .filter { lastVisible -> !loading && page < totalPages && lastVisible >= items.size - 9 }
            .collect { page++ }
    }

    // Load genres
    LaunchedEffect(type) {
        // A failure leaves genres null, so the chip row stays hidden and browsing still works.
        genres = try { Repository.genres(type) } catch (_: Exception) { null }
    }

    Column(Modifier.fillMaxSize()) {
        // Header
        Text(
            BrowseTitles[type] ?: "تصفح",
            Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleLarge
        )
        // The count appears only after a response reports a positive total.
        if (total > 0) Text("$total عنوان", Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp), color = OrxPalette.muted, fontSize = 14.sp)

        // Filter chips
        val genreOpts = when (type) {
            "anime" -> genres?.genres.orEmpty().mapNotNull { g ->
                val slug = g.slug; if (slug != null) slug to (g.name ?: slug) else null
            }
            "series" -> genres?.years.orEmpty().map { y -> y to y }
            else -> genres?.genres.orEmpty().mapNotNull { g -> g.id?.let { it.toString() to (g.name ?: it.toString()) } }
        }

        // genreOpts pairs a filter value with a chip label. Anime uses slugs and drops entries
        // without one, series uses each year for both, and other types use the genre id and drop
        // entries that lack it.
        if (genreOpts.isNotEmpty()) {
            LazyRow(
                Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The leading chip clears the active filter and shows as selected whenever that
                // filter is null or empty.
                item {
                    FilterChip(
                        selected = when (type) {
                            "series" -> selectedYear.isNullOrEmpty()
                            else -> selectedGenre.isNullOrEmpty()
                        },
                        onClick = {
                            when (type) {
                                "series" -> selectedYear = null
                                else -> selectedGenre = null
                            }
                        },
                        label = { Text("الكل", fontSize = 12.sp) }
                    )
                }
                // Tapping an already selected chip writes the same value, so the effect key does
                // not change and nothing reloads.
                items(genreOpts.size) { i ->
                    val opt = genreOpts[i]
                    val isSelected = when (type) {
                        "series" -> selectedYear == opt.first
                        else -> selectedGenre == opt.first
                    }
                    FilterChip(
                        selected = isSelected,
                        onClick = {
                            when (type) {
                                "series" -> selectedYear = opt.first
                                else -> selectedGenre = opt.first
                            }
                        },
                        label = { Text(opt.second, fontSize = 12.sp) }
                    )
                }
            }
        }

        // Grid
        when {
            // The full-screen spinner appears only while the first page loads. Later appends show
            // the small spinner at the end of the grid.
            items.isEmpty() && loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = OrxPalette.accent)
            }
            // Once loading ends with nothing to show, the last error message appears if there is
            // one; otherwise the no-results text.
            items.isEmpty() -> OrxEmpty(error ?: "لا توجد نتائج")
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    Modifier.fillMaxSize(),
                    state = gridState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The key joins type with id or slug, e.g. "movies:42", so a card keeps its
                    // place when pages are appended.
                    items(items.size, key = { "${items[it].type}:${items[it].id?.toString() ?: items[it].slug ?: ""}" }) { i ->
                        BrowseItemCard(items[i], onItemClick)
                    }
                    // Added as one extra cell after the items while a page is being appended.
                    if (loading) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = OrxPalette.accent, modifier = Modifier.size(24.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
