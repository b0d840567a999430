/*
 * Base fragment that gets its view model through the application's factory, inflates a binding
 * supplied by the subclass, and forwards the view model's loading and error flows to the host
 * activity. The binding exists only between onCreateView and onDestroyView. Collectors start once
 * per view in onViewCreated and run only while the view lifecycle is at least STARTED. setupViews
 * runs on every onStart.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

abstract class ViewModelFragment<VM : BaseViewModel, VB : ViewBinding>(
    viewModelClass: KClass<VM>
) : Fragment() {

    var binding: VB? = null
    /**
     * Created on first access of viewModel, scoped to this fragment's own store, using
     * defaultViewModelProviderFactory because no factory producer is passed.
     */
    private val viewModelLazy = createViewModelLazy(viewModelClass, { viewModelStore })
    val viewModel: VM get() = viewModelLazy.value

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (requireActivity().application as BaseApplication).viewModelFactory

    override fun onAttach(context: Context) {
        // Injection runs at attach, before view creation, so anything it sets is ready for the
        // later callbacks.
        super.onAttach(context)
        (context.applicationContext as BaseApplication).inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflateBinding(inflater, container).also { binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no reference to the destroyed view; binding is null
        // outside the view's lifetime.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Once per view: repeatOnLifecycle pauses the collectors at each stop and resumes them at start.
        collectState()
    }

    override fun onStart() {
        super.onStart()
        LoadingDialog(requireContext())
        // Called on every start, not once, so subclass implementations must tolerate repeated
        // calls.
        setupViews()
    }

    /**
     * Open so subclasses can add collectors; an override that skips super loses loading and error
     * forwarding.
     */
    open fun collectState() {
        val loadingState = viewModel.loadingState
        viewLifecycleOwner.lifecycleScope
            .launch {
                // Launched in the view lifecycle scope, so the collection is cancelled when the
                // view is destroyed.
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    loadingState.collect(LoadingStateCollector(this@ViewModelFragment))
                }
            }

        val errorState = viewModel.errorState
        viewLifecycleOwner.lifecycleScope
            .launch {
                viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    errorState.collect(ErrorStateCollector(this@ViewModelFragment))
                }
            }
    }

    abstract fun setupViews()
    abstract fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?): VB
}
