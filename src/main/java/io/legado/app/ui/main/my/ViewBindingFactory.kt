package io.legado.app.ui.main.my

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import app.ui.binding.TitleBarLayoutBinding

/**
 * Binds the fragment's view to its layout binding.
 */
class ViewBindingFactory : (Fragment) -> ViewBinding {
    override fun invoke(fragment: Fragment): ViewBinding {
        // requireView throws if called while the fragment has no view.
        return TitleBarLayoutBinding.bind(fragment.requireView())
    }
}
