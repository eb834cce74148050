/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.model

import io.legado.app.data.entities.Book
import io.legado.app.service.BaseReadAloudService
import io.legado.app.utils.postEvent

/** The book open in the reader. */
object ReadBook {
    var book: Book? = null

    fun refreshContent(resetPageOffset: Boolean) {}

    fun readAloud() {
        BaseReadAloudService.isRun = true
        BaseReadAloudService.pause = false
        postEvent("aloud_state", 1)
    }
}
