package ma.orx.stream.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import ma.orx.stream.data.OrxStore

// Drag-fraction state helpers for the seek bar, the update-scope bodies that re-invoke
// OrxPlayer and PlayerSeekBar with updated changed flags, and the entry points that
// forward to them.

private fun readDragFraction(s: MutableState<Float?>): Float? = s.value

/**
 * Assigning to the state's value makes composables that read it recompose.
 */
private fun writeDragFraction(s: MutableState<Float?>, v: Float?) {
    s.value = v
}

/**
 * Forwards every argument unchanged, including force, to the private update body.
 */
fun runOrxPlayerUpdate(
    title: String,
    subtitle: String,
    itemIndex: Int,
    totalItems: Int,
    activeQuality: String,
    activeAudioTrack: String,
    category: String,
    store: OrxStore,
    isFavorite: Boolean,
    onQualitySelect: (String) -> Unit,
    onAudioSelect: (String) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = orxPlayerUpdate(
    title, subtitle, itemIndex, totalItems, activeQuality, activeAudioTrack, category, store,
    isFavorite, onQualitySelect, onAudioSelect, modifier, changed, changed1, defaults, composer, force
)

fun runOrxPlayerUpdateAlt(
    title: String,
    subtitle: String,
    itemIndex: Int,
    totalItems: Int,
    activeQuality: String,
    activeAudioTrack: String,
    category: String,
    store: OrxStore,
    isFavorite: Boolean,
    onQualitySelect: (String) -> Unit,
    onAudioSelect: (String) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Unit = orxPlayerUpdateAlt(
    title, subtitle, itemIndex, totalItems, activeQuality, activeAudioTrack, category, store,
    isFavorite, onQualitySelect, onAudioSelect, modifier, changed, changed1, defaults, composer, force
)

private fun orxPlayerUpdate(
    title: String,
    subtitle: String,
    itemIndex: Int,
    totalItems: Int,
    activeQuality: String,
    activeAudioTrack: String,
    category: String,
    store: OrxStore,
    isFavorite: Boolean,
    onQualitySelect: (String) -> Unit,
    onAudioSelect: (String) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // Bit 0 of the first changed mask is the force flag, so the restarted call runs its body
    // instead of skipping on unchanged arguments. changed1 gets no force bit because only the
    // first mask carries it.
    OrxPlayer(title,
        subtitle,
        itemIndex,
        totalItems,
        activeQuality,
        activeAudioTrack,
        category,
        store,
        isFavorite,
        onQualitySelect,
        onAudioSelect,
        modifier,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults)
}

private fun orxPlayerUpdateAlt(
    title: String,
    subtitle: String,
    itemIndex: Int,
    totalItems: Int,
    activeQuality: String,
    activeAudioTrack: String,
    category: String,
    store: OrxStore,
    isFavorite: Boolean,
    onQualitySelect: (String) -> Unit,
    onAudioSelect: (String) -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // Same forcing as orxPlayerUpdate: bit 0 goes on changed only, and changed1 passes through
    // updateChangedFlags without it.
    OrxPlayer(title,
        subtitle,
        itemIndex,
        totalItems,
        activeQuality,
        activeAudioTrack,
        category,
        store,
        isFavorite,
        onQualitySelect,
        onAudioSelect,
        modifier,
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        defaults)
}

/**
 * defaults passes through untouched so parameters that were omitted keep their default values on
 * restart.
 */
private fun playerSeekBarUpdate(
    progress: Float,
    buffered: Float,
    onSeek: (Float) -> Unit,
    modifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
) {
    // PlayerSeekBar takes one changed mask, so the force bit and all parameter flags share it.
    PlayerSeekBar(progress,
        buffered,
        onSeek,
        modifier,
        composer,
        updateChangedFlags(changed or 1),
        defaults)
}
