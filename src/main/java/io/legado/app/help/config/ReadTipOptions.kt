/*
 * Exposes the reading page's header and footer tip settings. Each property reads and writes a
 * field of ReadBookConfig.config directly, so changes land in that config object with no local
 * copy. The object also supplies resource labels for pickers and a fixed display order for the tip
 * options.
 */
package io.legado.app.help.config

import android.content.Context

import io.legado.app.R

import splitties.init.appCtx

object ReadTipOptions {

    /**
     * Holds each index from 0 to 11 exactly once, in an order that differs from numeric order.
     */
    private val tipOrder = arrayOf(
        0, 7, 1, 2, 3, 10,
        4, 5, 11, 6, 8, 9
    )

    /**
     * Returns the backing array itself rather than a copy, so callers must not write to it.
     */
    fun getTipOrder() = tipOrder

    /**
     * Each accessor looks up ReadBookConfig.config at call time, so it follows whichever config
     * object is current.
     */
    var tipHeaderLeft2: Int
        get() = ReadBookConfig.config.tipHeaderLeft
        set(v) { ReadBookConfig.config.tipHeaderLeft = v }
    var tipHeaderMiddle2: Int
        get() = ReadBookConfig.config.tipHeaderMiddle
        set(v) { ReadBookConfig.config.tipHeaderMiddle = v }
    var tipHeaderRight2: Int
        get() = ReadBookConfig.config.tipHeaderRight
        set(v) { ReadBookConfig.config.tipHeaderRight = v }
    var tipFooterLeft2: Int
        get() = ReadBookConfig.config.tipFooterLeft
        set(v) { ReadBookConfig.config.tipFooterLeft = v }
    var tipFooterMiddle2: Int
        get() = ReadBookConfig.config.tipFooterMiddle
        set(v) { ReadBookConfig.config.tipFooterMiddle = v }
    var tipFooterRight2: Int
        get() = ReadBookConfig.config.tipFooterRight
        set(v) { ReadBookConfig.config.tipFooterRight = v }
    var tipColor2: Int
        get() = ReadBookConfig.config.tipColor
        set(v) { ReadBookConfig.config.tipColor = v }
    var tipDividerColor2: Int
        get() = ReadBookConfig.config.tipDividerColor
        set(v) { ReadBookConfig.config.tipDividerColor = v }
    var headerMode2: Int
        get() = ReadBookConfig.config.headerMode
        set(v) { ReadBookConfig.config.headerMode = v }
    var footerMode2: Int
        get() = ReadBookConfig.config.footerMode
        set(v) { ReadBookConfig.config.footerMode = v }

    /**
     * Each call loads a fresh list from resources; nothing is cached.
     */
    fun getTipLabels(): List<String> = appCtx.resources.getStringArray(R.array.read_tip).toList()
    fun getTipColorLabels(): List<String> = appCtx.resources.getStringArray(R.array.text_color).toList()
    fun getTipDividerLabels(): List<String> = appCtx.resources.getStringArray(R.array.tip_divider_color).toList()

    /**
     * linkedMapOf keeps insertion order, so keys appear as 0, 1, 2. Here 1 means show, while in
     * the footer map 0 means show.
     */
    fun getHeaderModeLabels(context: Context) = linkedMapOf(
        0 to context.getString(R.string.hide),
        1 to context.getString(R.string.show),
        2 to context.getString(R.string.auto_hide)
    )

    fun getFooterModeLabels(context: Context) = linkedMapOf(
        0 to context.getString(R.string.show),
        1 to context.getString(R.string.auto_hide)
    )
}
