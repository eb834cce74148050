/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.ui.config

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import java.io.File

class ConfigViewModel(application: Application) : AndroidViewModel(application) {

    /** Deletes the app's cache files. */
    fun clearCache() {
        val app = getApplication<Application>()
        app.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        Toast.makeText(app, "成功清除缓存", Toast.LENGTH_SHORT).show()
    }

    /** Deletes what web views stored. */
    fun clearWebViewData() {
        val app = getApplication<Application>()
        File(app.applicationInfo.dataDir, "app_webview").deleteRecursively()
        Toast.makeText(app, "已清除网页数据", Toast.LENGTH_SHORT).show()
    }
}
