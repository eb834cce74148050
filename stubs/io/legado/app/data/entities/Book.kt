/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.data.entities

data class Book(
    var name: String = "",
    var author: String = "",
    var totalChapterNum: Int = 0
)
