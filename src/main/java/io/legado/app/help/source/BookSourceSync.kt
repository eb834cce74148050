/*
 * Keeps the local book-source table in line with a JSON list fetched from a server. fetchServer
 * downloads and parses the list. syncWithPrompt first runs a one-time marking pass over local
 * sources. It then works out which sources were added, updated or removed, and asks the user
 * through one of two dialogs. Either dialog leads to applySync, which writes the changes. Two
 * flags in private preferences carry state between runs: migrated_v2 gates the marking pass, and
 * ever_synced is set only after a successful applySync, so declining the first prompt brings it
 * back next time.
 */
package io.legado.app.help.source

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.legado.app.data.appDb
import io.legado.app.data.entities.BookSource
import io.legado.app.utils.GSON
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * 从服务器同步书源，使本地书源与服务器列表对齐。
 *
 * 服务器返回 BookSource 对象的 JSON 列表。
 */
object BookSourceSync {

    private const val SERVER_URL = "https://sync.example/saveBookSource"

    /** 本地追踪需同步的书源的注释标记 */
    private const val SYNC_MARKER = "#KAIXIN_SYNC#"

    // ─── fetch ───────────────────────────────────────────────────────────────

    private suspend fun fetchServer(): Pair<List<BookSource>, Set<String>> =
        withContext(Dispatchers.IO) {
            // A new client with a 10 s connect timeout and a 20 s read timeout is built on every
            // fetch. Network or HTTP-call exceptions thrown here are not caught in this method and
            // reach the catch block in syncWithPrompt.
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(com.lanterel.app.api.ApiClient.url(SERVER_URL))
                .build()
            // A missing body becomes an empty string instead of null, so parsing below still runs.
            val json = client.newCall(request).execute().body?.string().orEmpty()
            // Every parse failure, including the null-element check, falls back to an empty list.
            // The caller then reports that no server sources were found, not a sync error. Entries
            // with an empty bookSourceUrl are dropped after parsing.
            val list = runCatching {
                val type = TypeToken.getParameterized(
                    MutableList::class.java,
                    BookSource::class.java
                ).type
                // 列表中的 null 元素视为 json 格式错误
                GSON.fromJson<MutableList<BookSource?>>(json, type).also {
                    // A stray trailing comma in a JSON array can yield a null element. Rejecting
                    // it here turns the whole response into the empty fallback.
                    if (it.any { b -> b == null }) {
                        throw JsonSyntaxException("列表不能存在null元素，可能是json格式错误，通常为列表存在多余的逗号所致")
                    }
                } as? MutableList<BookSource> ?: mutableListOf()
            }.getOrElse { mutableListOf() }
                .filter { it.bookSourceUrl.isNotEmpty() }
            // The URL set is returned next to the list so membership checks in the marking pass
            // and in removal detection do not rescan the list.
            Pair(list, list.map { it.bookSourceUrl }.toSet())
        }

    // ─── marker helpers ──────────────────────────────────────────────────────

    private fun BookSource.appendMarker() {
        // Idempotent: null or blank becomes the marker alone, "abc" becomes "abc" plus a space and
        // the marker, and a comment already holding the marker is left unchanged.
        val existing = bookSourceComment
        bookSourceComment = if (existing.isNullOrBlank()) {
            SYNC_MARKER
        } else if (!existing.contains(SYNC_MARKER)) {
            "$existing $SYNC_MARKER"
        } else {
            existing
        }
    }

    // ─── public API ──────────────────────────────────────────────────────────

    /**
     * 与服务器对齐：
     * - 从未同步过：弹出询问，让用户选择是否下载。
     * - 已同步过：比对本地，有差异才询问。
     *
     * 所有来自服务器的书源的 bookSourceComment 均带有 "#KAIXIN_SYNC#" 标记，
     * 服务器删除对应书源后本地同步删除。
     *
     * @param notifyIfLatest true 时显示进度与错误提示，无差异时 Toast 提示"已是最新"
     */
    @JvmStatic
    @JvmOverloads
    fun syncWithPrompt(
        activity: AppCompatActivity,
        notifyIfLatest: Boolean = true,
        onDone: Runnable? = null
    ) {
        // Runs in the activity's lifecycle scope, so the work is cancelled when the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            // With notifyIfLatest false, no progress, empty-list or error dialog appears. The
            // first-sync and change dialogs are still shown.
            val progress: AlertDialog? = if (notifyIfLatest) {
                AlertDialog.Builder(activity)
                    .setMessage("正在检查书源更新…")
                    .setCancelable(false)
                    .show()
            } else null
            try {
                // Destructuring gives the parsed sources and their URL set from one fetch.
                val (serverList, serverUrls) = fetchServer()
                // Stopping here keeps an empty or failed fetch from treating every marked local
                // source as removed by the server, which would happen with an empty URL set.
                if (serverList.isEmpty()) {
                    progress?.dismiss()
                    if (notifyIfLatest) {
                        AlertDialog.Builder(activity)
                            .setTitle("书源同步")
                            .setMessage("未获取到服务器书源。")
                            .setPositiveButton("确定", null)
                            .show()
                    }
                    onDone?.run()
                    return@launch
                }

                val dao = appDb.bookSourceDao

                // Read before any writes, and it decides later whether the first-download dialog
                // or the normal change dialog is shown.
                val everSynced = getSyncPrefs(activity)
                    .getBoolean(KEY_EVER_SYNCED, false)

                // 尚未迁移时，给本地与服务器列表同址的书源补上同步标记，使其按服务器列表同步
                val migrated = getSyncPrefs(activity).getBoolean(KEY_MIGRATED_V2, false)
                // This tags only local sources whose URL is in the server list, so sources the user
                // added stay unmarked and are never queued for removal below.
                // The flag is written only after the insert returns; if it throws, the migration
                // runs again next time.
                if (!migrated) {
                    withContext(Dispatchers.IO) {
                        // Every local source is loaded and written back below, including ones that
                        // did not get a marker.
                        val allSources = dao.all
                        allSources.forEach { bs ->
                            if (serverUrls.contains(bs.bookSourceUrl)
                                && !bs.bookSourceComment.orEmpty().contains(SYNC_MARKER)
                            ) {
                                val ex = bs.bookSourceComment
                                bs.bookSourceComment = if (ex.isNullOrBlank()) SYNC_MARKER
                                    else "$ex $SYNC_MARKER"
                            }
                        }
                        // The spread passes the array as varargs for one batched insert.
                        SourceHelp.insertBookSource(
                            *allSources.toTypedArray()
                        )
                    }
                    getSyncPrefs(activity).edit().putBoolean(KEY_MIGRATED_V2, true).apply()
                }

                // Reloaded after the marking pass so the diff sees the newly added markers.
                val localNow = withContext(Dispatchers.IO) { dao.all }

                // 增量/差分（远端是唯一真相源）
                val newFromServer = mutableListOf<BookSource>()
                val modified = mutableListOf<BookSource>()
                serverList.forEach { remote ->
                    val local = localNow.find { it.bookSourceUrl == remote.bookSourceUrl }
                    if (local == null) {
                        newFromServer.add(remote)
                    } else {
                        // Only a strictly newer server timestamp counts as an update. For example,
                        // local 4 and remote 5 puts the entry in modified; equal or older leaves
                        // the local copy alone.
                        if (local.lastUpdateTime < remote.lastUpdateTime) {
                            modified.add(remote)
                        }
                    }
                }

                // 远端已删除 → 本地删除（仅删除带同步标记的）
                val removedFromServer = mutableListOf<BookSource>()
                // Worked case: server lists A and B, local holds marked A and marked C. C is
                // removed. An unmarked local D is kept.
                localNow.forEach { local ->
                    if (local.bookSourceComment.orEmpty().contains(SYNC_MARKER)
                        && !serverUrls.contains(local.bookSourceUrl)
                    ) {
                        removedFromServer.add(local)
                    }
                }

                // Dismissed before either branch shows its own dialog, so two dialogs are never
                // stacked.
                progress?.dismiss()

                // ── 首次同步：不自动合并，弹出对话框让用户选择是否下载 ──
                if (!everSynced) {
                    // Shown even when all three lists are empty. Choosing download still records
                    // ever_synced.
                    showDownloadDialog(
                        activity,
                        serverCount = serverList.size,
                        serverUrls = serverUrls,
                        added = newFromServer,
                        updated = modified,
                        removed = removedFromServer,
                        onDone = onDone
                    )
                    return@launch
                }

                // ── 正常同步：有差异才询问 ──
                val hasChanges = newFromServer.isNotEmpty()
                        || modified.isNotEmpty()
                        || removedFromServer.isNotEmpty()
                // No differences: only a short toast, and only when notifyIfLatest is true.
                if (!hasChanges) {
                    if (notifyIfLatest) {
                        Toast.makeText(activity, "书源已是最新", Toast.LENGTH_SHORT).show()
                    }
                    onDone?.run()
                    return@launch
                }

                // The lists computed above are handed on unchanged. Nothing is written to the
                // database until the user confirms.
                showSyncDialog(
                    activity,
                    serverUrls = serverUrls,
                    added = newFromServer,
                    updated = modified,
                    removed = removedFromServer,
                    onDone = onDone
                )
            } catch (e: Exception) {
                progress?.dismiss()
                // Cancellation is rethrown after the dialog is dismissed so the coroutine ends as
                // cancelled. In that case onDone is not run.
                if (e is CancellationException) throw e
                e.printStackTrace()
                if (notifyIfLatest) {
                    AlertDialog.Builder(activity)
                        .setTitle("书源同步失败")
                        .setMessage(e.message ?: e.javaClass.simpleName)
                        .setPositiveButton("确定", null)
                        .show()
                }
                onDone?.run()
            }
        }
    }

    // ── 首次下载对话框 ───────────────────────────────────────────────────────
    private fun showDownloadDialog(
        activity: AppCompatActivity,
        serverCount: Int,
        serverUrls: Set<String>,
        added: List<BookSource>,
        updated: List<BookSource>,
        removed: List<BookSource>,
        onDone: Runnable? = null
    ) {
        // The message shows the server total, not the diff counts. "暂不" only runs onDone and
        // leaves ever_synced unset.
        AlertDialog.Builder(activity)
            .setTitle("书源下载")
            .setMessage(
                "是否从服务器下载书源（共 $serverCount 个小说网站源）？\n" +
                "下载后即可阅读/听书，后续服务器更新或下线也会自动同步。"
            )
            .setPositiveButton("下载") { _, _ ->
                applySync(activity, serverUrls, added, updated, removed, "已下载", onDone = onDone)
            }
            .setNegativeButton("暂不") { _, _ ->
                onDone?.run()
            }
            .show()
    }

    // ── 正常同步对话框（有差异才弹）───────────────────────────────────────────
    private fun showSyncDialog(
        activity: AppCompatActivity,
        serverUrls: Set<String>,
        added: List<BookSource>,
        updated: List<BookSource>,
        removed: List<BookSource>,
        onDone: Runnable? = null
    ) {
        // Added and updated counts always appear; the removed count is appended only when nonzero.
        val msg = buildString {
            append("书源有更新/修改，是否同步？\n")
            append("新增 ${added.size} 个，更新 ${updated.size} 个")
            if (removed.isNotEmpty()) append("，移除 ${removed.size} 个（服务器已下线）")
        }
        // Same choices as the first-download dialog, with a different toast prefix for applySync.
        AlertDialog.Builder(activity)
            .setTitle("书源同步")
            .setMessage(msg)
            .setPositiveButton("同步") { _, _ ->
                applySync(activity, serverUrls, added, updated, removed, "已同步", onDone = onDone)
            }
            .setNegativeButton("暂不") { _, _ ->
                onDone?.run()
            }
            .show()
    }

    // ── 应用同步 ─────────────────────────────────────────────────────────────
    private fun applySync(
        activity: AppCompatActivity,
        serverUrls: Set<String>,
        added: List<BookSource>,
        updated: List<BookSource>,
        removed: List<BookSource>,
        okPrefix: String,
        onDone: Runnable? = null
    ) {
        // A fresh coroutine is launched because dialog button callbacks cannot suspend.
        activity.lifecycleScope.launch {
            val pg = AlertDialog.Builder(activity)
                .setMessage("正在同步书源…")
                .setCancelable(false)
                .show()
            // Server objects get the marker before insertion so a later run can detect and delete
            // them once the server drops them.
            try {
                (added + updated).forEach { it.appendMarker() }
                // Inserts and deletes run as separate IO steps. If the delete throws, inserts
                // already made remain and ever_synced is not written.
                if (added.isNotEmpty() || updated.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        SourceHelp.insertBookSource(
                            *(added + updated).toTypedArray()
                        )
                    }
                }
                if (removed.isNotEmpty()) {
                    withContext(Dispatchers.IO) {
                        SourceHelp.deleteBookSources(removed)
                    }
                }
                // Written only after both database steps finish without an exception.
                getSyncPrefs(activity).edit().putBoolean(KEY_EVER_SYNCED, true).apply()
                pg.dismiss()
                // For 2 added, 0 updated and 1 removed, the summary is "新增2 移除1". With no changes
                // it is empty, leaving only the prefix.
                val summary = buildString {
                    if (added.isNotEmpty()) append("新增${added.size} ")
                    if (updated.isNotEmpty()) append("更新${updated.size} ")
                    if (removed.isNotEmpty()) append("移除${removed.size}")
                }
                Toast.makeText(
                    activity,
                    "$okPrefix：$summary",
                    Toast.LENGTH_LONG
                ).show()
                onDone?.run()
            } catch (e: Exception) {
                pg.dismiss()
                // Same cancellation handling as in syncWithPrompt: rethrown without the failure
                // dialog and without onDone.
                if (e is CancellationException) throw e
                e.printStackTrace()
                AlertDialog.Builder(activity)
                    .setTitle("同步失败")
                    .setMessage(e.message ?: e.javaClass.simpleName)
                    .setPositiveButton("确定", null)
                    .show()
                onDone?.run()
            }
        }
    }

    /**
     * Both flags live in one private preferences file that only this object reads or writes.
     */
    private fun getSyncPrefs(ctx: android.content.Context) =
        ctx.getSharedPreferences("kaixin_bsrc_sync", android.content.Context.MODE_PRIVATE)

    /**
     * Set only by applySync.
     */
    private const val KEY_EVER_SYNCED = "ever_synced"
    /**
     * Set once, after the marking pass in syncWithPrompt completes.
     */
    private const val KEY_MIGRATED_V2 = "migrated_v2"
}
