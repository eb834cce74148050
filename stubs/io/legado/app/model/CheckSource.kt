/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.model

object CheckSource {
    /** What a source check covers, as shown under the setting. */
    var summary = "校验搜索、发现、详情、目录、正文"
}
