/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.data

import io.legado.app.data.entities.BookSource

/** The reader's store of book sources, kept in memory. */
class BookSourceDao {
    private val sources = LinkedHashMap<String, BookSource>()

    val all: List<BookSource>
        @Synchronized get() = sources.values.toList()

    @Synchronized
    fun insert(vararg bookSource: BookSource) = bookSource.forEach { sources[it.bookSourceUrl] = it }

    @Synchronized
    fun delete(vararg bookSource: BookSource) = bookSource.forEach { sources.remove(it.bookSourceUrl) }
}

class AppDatabase {
    val bookSourceDao = BookSourceDao()
}

val appDb = AppDatabase()
