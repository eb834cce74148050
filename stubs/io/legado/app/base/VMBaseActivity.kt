/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import io.legado.app.constant.Theme
import java.lang.reflect.ParameterizedType

/** An activity that shows [binding] and keeps a view model of the type it names. */
abstract class VMBaseActivity<VB : ViewBinding, VM : ViewModel>(
    @Suppress("unused") fullScreen: Boolean = true,
    @Suppress("unused") theme: Theme = Theme.Auto
) : AppCompatActivity() {

    protected abstract val binding: VB

    @Suppress("UNCHECKED_CAST")
    protected open val viewModel: VM by lazy {
        val type = javaClass.genericSuperclass as ParameterizedType
        ViewModelProvider(this)[type.actualTypeArguments[1] as Class<VM>]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        onActivityCreated(savedInstanceState)
    }

    abstract fun onActivityCreated(savedInstanceState: Bundle?)
}
