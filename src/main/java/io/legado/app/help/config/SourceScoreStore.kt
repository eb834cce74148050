package io.legado.app.help.config

import android.content.SharedPreferences
import androidx.core.content.edit
import splitties.init.appCtx

object SourceScoreStore {

    /**
     * Mode 0 is private to the app. Every score is kept in this one file.
     */
    private val preferences: SharedPreferences =
        appCtx.getSharedPreferences("SourceConfig", 0)

    /**
     * Each entry is keyed as origin_name_author. An unknown entry reads as 0.
     */
    fun getSourceScore(origin: String, name: String, author: String): Int {
        return preferences.getInt("${origin}_${name}_${author}", 0)
    }

    /**
     * The origin's own key holds the running total of its entries.
     */
    fun getOriginScore(origin: String): Int {
        return preferences.getInt(origin, 0)
    }

    fun clearOriginEntries(origin: String) {
        // The origin's own key and its "origin_" prefix, so the origin's total and all of its
        // origin_name_author keys are removed in one edit, and another origin's are not.
        val keysToRemove = preferences.all.keys.filter { it == origin || it.startsWith("${origin}_") }
        // commit = false writes through apply(), which returns before the data reaches disk.
        preferences.edit(commit = false) {
            keysToRemove.forEach { key -> remove(key) }
        }
    }

    fun addScore(origin: String, name: String, author: String, score: Int) {
        preferences.edit(commit = false) {
            // These reads see stored values, not the puts pending in this editor.
            val oldScore = getSourceScore(origin, name, author)
            // Only the change is added to the total. With an old score of 3, a new score of 5 adds
            // 2, and an entry not yet stored adds its whole score.
            val newOriginScore = getOriginScore(origin) + if (oldScore != 0) score - oldScore else score
            putInt(origin, newOriginScore)
            putInt("${origin}_${name}_${author}", score)
        }
    }
}
