/*
 * Identifies which speech engine family a UnifiedVoice belongs to.
 */
package com.zw.tts

enum class EngineType {
    YONGDE,
    VOCALIZER,
    XUNFEI,
    ISSTTS30,
    NATURALVOICE,
    ONECORE,
    HONOR,
    BREENO,
    VIVO
}
