/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.help.config

/** The reading page's current style: which tip shows where, in which colours. */
object ReadBookConfig {
    val config = Config()

    class Config {
        var tipHeaderLeft = 2
        var tipHeaderMiddle = 0
        var tipHeaderRight = 3
        var tipFooterLeft = 1
        var tipFooterMiddle = 0
        var tipFooterRight = 6
        var tipColor = 0
        var tipDividerColor = -1
        var headerMode = 0
        var footerMode = 0
    }
}
