/*
 * For every input, create returns 0, process and flush return null, and destroy does nothing.
 */
package com.zw.tts

internal object GrTtsNative {
    
    fun safeSonicStreamCreateHandle(sampleRate: Int, speed: Float): Long = 0L
    
    fun safeSonicStreamProcessHandle(handle: Long, pcm: ShortArray): ShortArray? = null
    
    fun safeSonicStreamFlushHandle(handle: Long): ShortArray? = null
    
    fun safeSonicStreamDestroyHandle(handle: Long) {}

}
