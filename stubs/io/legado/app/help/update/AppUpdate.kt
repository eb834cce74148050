/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.help.update

object AppUpdate {
    /** A release to offer: its version, its update log (Markdown), where and under what name to fetch it. */
    data class UpdateInfo(
        val version: String,
        val updateLog: String,
        val downloadUrl: String,
        val fileName: String
    )
}
