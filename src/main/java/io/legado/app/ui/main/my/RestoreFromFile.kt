package io.legado.app.ui.main.my

import android.net.Uri
import io.legado.app.help.storage.Restore
import java.io.File

/**
 * 从备份文件恢复数据
 *
 * @param filePath 备份文件路径
 * @param ctx 上下文
 */
suspend fun restoreFromFile(filePath: String, ctx: android.content.Context) {
    // Wraps the local path as a file Uri, the type Restore takes.
    Restore.restore(ctx, Uri.fromFile(File(filePath)))
}
