/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.help.storage

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Backs the reader's settings (its shared preferences files) up into a zip. */
object Backup {
    suspend fun backupTo(context: Context, path: String) {
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        val zip = File(path, "backup" + System.currentTimeMillis() + ".zip")
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            prefsDir.listFiles()?.forEach { file ->
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }
}

/** Puts the settings files of a backup zip back in place. */
object Restore {
    suspend fun restore(context: Context, uri: Uri) {
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs").apply { mkdirs() }
        val input = context.contentResolver.openInputStream(uri) ?: return
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val target = File(prefsDir, File(entry.name).name)
                FileOutputStream(target).use { zip.copyTo(it) }
                entry = zip.nextEntry
            }
        }
    }
}
