/*
 * Stand-in for part of the reader host program (io.legado.app), which this project builds on and
 * cannot have: only the members that the project's files call, written from those calls.
 */
package io.legado.app.utils.viewbindingdelegate

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** Binds the fragment's current view once and binds again when the fragment gets a new view. */
class FragmentViewBindingProperty<F : Fragment, VB : ViewBinding>(
    private val viewBinder: (F) -> VB
) : ReadOnlyProperty<F, VB> {
    private var view: View? = null
    private var binding: VB? = null

    override fun getValue(thisRef: F, property: KProperty<*>): VB {
        val current = thisRef.requireView()
        if (binding == null || view !== current) {
            binding = viewBinder(thisRef)
            view = current
        }
        return binding!!
    }
}

fun <F : Fragment, VB : ViewBinding> F.viewBinding(viewBinder: (F) -> VB): ReadOnlyProperty<F, VB> =
    FragmentViewBindingProperty(viewBinder)

fun <F : Fragment, VB : ViewBinding> F.viewBinding(
    vbFactory: (View) -> VB,
    viewProvider: (F) -> View = Fragment::requireView
): ReadOnlyProperty<F, VB> = FragmentViewBindingProperty { fragment: F -> vbFactory(viewProvider(fragment)) }
