/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.model

import android.content.Context
import io.legado.app.data.entities.Book

/** Downloads a book's chapters for offline reading; the host does the work. */
object CacheBook {
    fun start(context: Context, book: Book, start: Int, end: Int) {}
}
