/*
 * Keeps local settings and viewing state in one private SharedPreferences file: theme, auth token
 * and username, preferred quality, dismissed message ids and a continue-watching list. The lists
 * are stored as Gson JSON strings and are read, changed and written back whole on each update,
 * with apply() writing asynchronously. Unreadable JSON is treated as an empty list instead of
 * being thrown.
 */
package ma.orx.stream.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class OrxStore(context: Context) {

    private val prefs = context.getSharedPreferences("orx_stream", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Gson needs this type token to rebuild List<CwEntry>, because the element type is erased at
     * runtime.
     */
    private val cwType = object : TypeToken<List<CwEntry>>() {}.type

    // Theme
    fun getTheme() = prefs.getString("orx_theme", "dark") ?: "dark"
    fun setTheme(v: String) = prefs.edit().putString("orx_theme", v).apply()
    /**
     * True only when the stored theme is exactly "light"; a missing value reads as "dark".
     */
    val isLight get() = getTheme() == "light"

    // Auth
    fun getAuthToken() = prefs.getString("orx_auth_token", null)
    /**
     * Passing null removes the key, so getAuthToken() then returns null.
     */
    fun setAuthToken(v: String?) = prefs.edit().putString("orx_auth_token", v).apply()
    fun getAuthUsername() = prefs.getString("orx_auth_username", null)
    fun setAuthUsername(v: String?) = prefs.edit().putString("orx_auth_username", v).apply()
    fun clearAuth() = prefs.edit()
        .remove("orx_auth_token")
        .remove("orx_auth_username")
        .apply()

    // Preferred quality
    fun getPreferredQuality() = prefs.getString("pref_quality", null)
    // Its own JVM name, since the getter's default name is taken by getPreferredQuality().
    @get:JvmName("preferredQualityOrNull")
    val preferredQuality get() = getPreferredQuality()
    fun setPreferredQuality(v: String?) = prefs.edit().putString("pref_quality", v).apply()

    // Dismissed messages
    fun isMessageDismissed(id: String): Boolean {
        val raw = prefs.getString("orx_dismissed_messages", null) ?: return false
        return try {
            val list: List<String> = gson.fromJson(raw, object : TypeToken<List<String>>() {}.type) ?: emptyList()
            list.contains(id)
        } catch (_: Exception) { false }
    }

    /**
     * Ids are appended in order, so takeLast(50) drops the oldest. An id already present leaves
     * storage untouched, and a corrupt stored value starts a fresh list.
     */
    fun dismissMessage(id: String) {
        val raw = prefs.getString("orx_dismissed_messages", null)
        val list: MutableList<String> = try {
            gson.fromJson<MutableList<String>>(raw, object : TypeToken<MutableList<String>>() {}.type) ?: mutableListOf()
        } catch (_: Exception) { mutableListOf() }
        if (list.contains(id)) return
        list.add(id)
        // Keep only the last 50
        val trimmed = list.takeLast(50)
        prefs.edit().putString("orx_dismissed_messages", gson.toJson(trimmed)).apply()
    }

    // Continue watching
    fun continueWatching(): List<CwEntry> {
        // An entry with no positive duration, or with at least 95% watched, is hidden. For
        // example, position 96_000 of 100_000 ms is hidden. The rest come newest first.
        val raw = prefs.getString("orx_continue_watching", null) ?: return emptyList()
        return try {
            val list: List<CwEntry> = gson.fromJson(raw, cwType) ?: emptyList()
            list.filter { it.durationMs > 0 && it.positionMs < it.durationMs * 0.95 }
                .sortedByDescending { it.updatedAt }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The list is rebuilt from continueWatching(), so finished entries are also purged from
     * storage. A position of zero or past 95% removes that key, and a non-positive duration leaves
     * storage as it is. A kept entry goes to the front with a fresh timestamp, and 30 entries at
     * most are stored.
     */
    fun savePosition(entry: CwEntry) {
        if (entry.durationMs <= 0) return
        val list = continueWatching().toMutableList()
        list.removeAll { it.key == entry.key }
        if (entry.positionMs > 0 && entry.positionMs < entry.durationMs * 0.95) {
            list.add(0, entry.copy(updatedAt = System.currentTimeMillis()))
        }
        val trimmed = list.take(30)
        prefs.edit().putString("orx_continue_watching", gson.toJson(trimmed)).apply()
    }

    fun savedPosition(key: String): CwEntry? =
        continueWatching().firstOrNull { it.key == key }

    fun removeFromContinueWatching(key: String) {
        val list = continueWatching().toMutableList()
        list.removeAll { it.key == key }
        prefs.edit().putString("orx_continue_watching", gson.toJson(list)).apply()
    }
}
