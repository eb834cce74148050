/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.help.source

import io.legado.app.data.appDb
import io.legado.app.data.entities.BookSource

object SourceHelp {
    fun insertBookSource(vararg bookSources: BookSource) = appDb.bookSourceDao.insert(*bookSources)

    fun deleteBookSources(sources: List<BookSource>) = appDb.bookSourceDao.delete(*sources.toTypedArray())
}
