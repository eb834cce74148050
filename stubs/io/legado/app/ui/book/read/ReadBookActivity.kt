/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.ui.book.read

import androidx.appcompat.app.AppCompatActivity

/** The reading screen, as far as the read-aloud dialog drives it. */
open class ReadBookActivity : AppCompatActivity() {
    var isAloudActive = false
        private set
    var isReadModeActive = false
        private set

    fun setAloudActive(active: Boolean) {
        isAloudActive = active
    }

    fun setReadModeActive(active: Boolean) {
        isReadModeActive = active
    }

    fun resetReadAloud() {
        isAloudActive = false
        isReadModeActive = false
    }
}
