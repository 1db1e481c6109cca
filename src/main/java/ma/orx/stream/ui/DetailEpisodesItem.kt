package ma.orx.stream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ma.orx.stream.data.DetailResponse

/** Item for the episodes section: the episode entries in a wrapping flow row, followed by bottom spacing. */
internal class DetailEpisodesItem(
    private val shownEps: List<Int>,
    private val onWatch: (Int, Int, String, String) -> Unit,
    private val episodeCount: Int,
    private val d: DetailResponse,
    private val selectedId: String,
    private val currentEp: MutableState<Int>,
) {
    /**
     * As an operator, the item is called like a function with its lazy item scope.
     */
    // FlowRow is still marked experimental in foundation-layout, so its use has to opt in.
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // Entries wrap to a new line when the row is full; 8dp separates entries and wrapped
            // lines alike.
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DetailEpisodeRows(shownEps, onWatch, episodeCount, d, selectedId, currentEp)
            }
            // Kept outside the flow row so the 28dp gap comes once after the whole section, not
            // after each wrapped line.
            Spacer(Modifier.height(28.dp))
        }
    }
}
