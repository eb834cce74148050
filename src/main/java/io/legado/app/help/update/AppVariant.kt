/*
 * Classifies the app build; both beta constants count as beta releases.
 */
package io.legado.app.help.update

enum class AppVariant {
    OFFICIAL,     // 正式版
    BETA_RELEASEA, // 预览版
    BETA_RELEASE, // 预览版
    UNKNOWN;
    val isBetaRelease: Boolean
        get() = this == BETA_RELEASE || this == BETA_RELEASEA
}
