/*
 * Shows one title's details. It loads the title once for each type and key pair, shows a spinner
 * while loading and a message if loading fails, then derives the selectable versions and their
 * episodes. It lays out the header, overview, play item, version switch, episode picker and
 * episode list in a lazy column. The chosen version id and current episode live in remembered
 * state that child items read and change, and they call onWatch to start playback.
 */
package ma.orx.stream.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ma.orx.stream.data.DetailResponse
import ma.orx.stream.data.DetailVersion
import ma.orx.stream.data.OrxStore
import ma.orx.stream.data.Repository
import ma.orx.stream.ui.theme.OrxPalette

@Composable
fun DetailScreen(type: String, key: String, store: OrxStore, onWatch: (Int, Int, String, String) -> Unit) {
  var detail by remember { mutableStateOf<DetailResponse?>(null) }
  var error by remember { mutableStateOf<String?>(null) }
  // Movies start at episode 0 and other types at 1. This is kept as a MutableState object rather
  // than a delegate so child items can write to it directly.
  val currentEp = remember { mutableStateOf(if (type == "movie") 0 else 1) }
  // Null means the user has made no choice yet, so defaultVer below applies.
  var version by remember { mutableStateOf<String?>(null) } // selected version id

  LaunchedEffect(type, key) {
    try { detail = Repository.detail(type, key) } catch (e: Exception) { error = e.message ?: "تعذر تحميل التفاصيل" }
  }

  val d = detail
  // Both values being null means the request is still running.
  if (d == null && error == null) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = OrxPalette.accent) }
    return
  }
  if (d == null) { OrxEmpty(error ?: "غير موجود"); return }

  val isMovie = type == "movie"
  // Versions to display: server-provided versions, else fall back: series → dubbed/sub; anime/movie → episodes as default.
  val versions = remember(d) {
    // Versions whose id is null or blank are dropped before use.
    val v = d.versions?.filter { !it.id.isNullOrBlank() } ?: emptyList()
    if (v.isNotEmpty()) v
    else if (type == "series") {
      val dub = d.episodes_dubbed ?: d.episodes ?: emptyList()
      val sub = d.episodes_sub ?: emptyList()
      buildList {
        // Dubbed is added when it has episodes or when there are no subtitled ones, so a series
        // always gets at least one version. For example, dub empty and sub with 3 episodes gives
        // only the sub version.
        if (dub.isNotEmpty() || sub.isEmpty()) add(DetailVersion("dubbed", "مدبلج", dub, true))
        if (sub.isNotEmpty()) add(DetailVersion("sub", "مترجم", sub, false))
      }
    } else {
      // A single version with an empty id means showSwitch stays false.
      listOf(DetailVersion("", "", d.episodes ?: emptyList(), true))
    }
  }
  val showSwitch = versions.size > 1
  val defaultVer = versions.firstOrNull { it.isDefault }?.id ?: versions.firstOrNull()?.id ?: ""
  val selId = version ?: defaultVer
  // If selId matches no version, the first version is used.
  val selectedVersion = versions.firstOrNull { it.id == selId } ?: versions.firstOrNull()
  val shownEps = selectedVersion?.episodes ?: emptyList()
  // For example, episode_count 12 with one version of 10 episodes gives episodeCount 12, but with
  // two versions it gives 10.
  val shownCount = shownEps.size
  // Server episode count when positive and versions can't be switched; otherwise the selected version's count.
  val episodeCount = if (isMovie) 0 else (d.episode_count?.takeIf { it > 0 && !showSwitch } ?: shownCount)

  val typeLabel = when (type) {
    "series" -> if (d.season != null) "مسلسل · الموسم ${d.season}" else "مسلسل"
    "anime" -> "أنمي"
    else -> "فيلم"
  }
  val typeBg = when (type) {
    "series" -> Color(0xFF7C3AED)
    "anime" -> Color(0xFFDB2777)
    else -> Color(0xFF2563EB)
  }

  LazyColumn(Modifier.fillMaxSize()) {
    item { DetailHeader(d, typeBg, typeLabel) }
    if (!d.overview.isNullOrBlank()) item { DetailOverview(d) }
    item { DetailScreenItem(isMovie, shownCount, onWatch, episodeCount, d, selId, currentEp) }
    // Choosing a version also sets the current episode through the second callback.
    if (showSwitch) item { DetailVersionsItem(versions, selId, { version = it }, { currentEp.value = it }) }
    // The episode picker appears only when there is a positive count to choose from.
    if (!isMovie && episodeCount > 0) item { DetailEpisodeItem(currentEp, episodeCount, onWatch, d, selId) }
    if (!isMovie && shownEps.isNotEmpty()) {
      item { EpisodesHeader(shownCount) }
      item { DetailEpisodesItem(shownEps, onWatch, episodeCount, d, selId, currentEp)(this) }
    }
  }
}
