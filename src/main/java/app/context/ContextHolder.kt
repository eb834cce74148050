/*
 * Interface for objects that expose a nullable Context and accept one attached later.
 */
package app.context

import android.content.Context

interface ContextHolder {
    fun getContext(): Context?
    fun attachContext(context: Context)
}
