/*
 * Shows a search field and, below it, one of four states chosen from remembered Compose state: a
 * spinner while a search runs, an error text, a no-results message, or a scrolling list of result
 * rows grouped by kind. Only the search lambda writes result, error and loading. It launches on
 * the composition's coroutine scope, so a running search is cancelled if the screen leaves
 * composition. Typing only updates query, and nothing is fetched until the keyboard's search key
 * or the icon calls search. Taps on result items go straight to onItemClick.
 */
package ma.orx.stream.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ma.orx.stream.data.MediaItem
import ma.orx.stream.data.Repository
import ma.orx.stream.data.SearchResponse
import ma.orx.stream.ui.theme.OrxPalette

@Composable
fun SearchScreen(onItemClick: (MediaItem) -> Unit) {
    var query by remember { mutableStateOf("") }
    // Null until a search succeeds, and set back to null when one fails; the branch below shows
    // nothing for it.
    var result by remember { mutableStateOf<SearchResponse?>(null) }
    // Holds the message of the last failed search and is cleared when the next search starts.
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A blank query sends nothing and leaves the last results on screen.
    val search: () -> Unit = {
        val q = query.trim()
        if (q.isNotEmpty()) {
            scope.launch {
                // Clearing error here, together with loading taking first place in the when below,
                // means the spinner replaces an old error at once.
                loading = true; error = null
                // Any exception from Repository.search clears the results. An exception with no
                // message falls back to a fixed error text.
                try { result = Repository.search(q) } catch (e: Exception) {
                    result = null; error = e.message ?: "تعذر البحث"
                } finally { loading = false }
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The keyboard's search key and the icon both search.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            placeholder = { Text("قلّب على فيلم، مسلسل ولا أنمي") },
            trailingIcon = {
                IconButton(onClick = { search() }) { Icon(Icons.Filled.Search, contentDescription = "بحث") }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
            singleLine = true,
        )

        // Read once, so the branches below can smart-cast them.
        val r = result
        val err = error
        // Branch order matters: loading wins over an error or an old result, and an error wins
        // over results.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = OrxPalette.accent)
            }
            err != null -> OrxEmpty(err)
            // Nothing searched yet.
            r == null -> Unit
            // A response whose three lists are all empty shows the no-results message instead of a
            // list with no rows.
            r.movies.isEmpty() && r.series.isEmpty() && r.anime.isEmpty() -> OrxEmpty("لا توجد نتائج")
            else -> {
                // One section per kind, titled as its browse page; kinds with no result are left out.
                val sections = listOf("movies" to r.movies, "series" to r.series, "anime" to r.anime)
                LazyColumn(Modifier.fillMaxSize()) {
                    sections.forEach { (kind, list) ->
                        if (list.isNotEmpty()) item(key = kind) {
                            // Uses the raw kind string as the title when BrowseTitles has no entry
                            // for it.
                            SectionHead(BrowseTitles[kind] ?: kind, list.size)
                            RowOfItems(list, onItemClick)
                        }
                    }
                    // Adds 48 dp of empty space after the last section.
                    item { Spacer(Modifier.height(48.dp)) }
                }
            }
        }
    }
}
