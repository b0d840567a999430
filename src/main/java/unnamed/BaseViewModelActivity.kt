/*
 * Sets up an activity: inflates a view binding, creates a loading dialog and links a lazily
 * created view model to the UI. onCreate inflates and shows the binding, then calls setupViews,
 * which defaults to initUi. Only after that does it resolve the view model. The view model's state
 * stream then shows or hides the dialog, and its error stream goes through handleError.
 * handleError turns an HTTP error body into a message shown with FragmentUtils.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import androidx.lifecycle.ViewModelLazy
import androidx.viewbinding.ViewBinding
import com.quareto.battery_alarm.base.network.RetrofitException
import retrofit2.HttpException
import kotlin.reflect.KClass

abstract class BaseViewModelActivity<VM : BaseViewModel, VB : ViewBinding>(vmClass: KClass<VM>) :
    AppBaseActivity() {
    /**
     * This is assigned in onCreate before setupViews runs, and reading it earlier throws.
     */
    lateinit var binding: VB
    var progressDialog: LoadingDialog? = null


    /**
     * The view model is created on the first read of value, from this activity's store with the
     * default factory.
     */
    val viewModelLazy = ViewModelLazy(
        viewModelClass = vmClass,
        storeProducer = { viewModelStore },
        factoryProducer = { defaultViewModelProviderFactory },
        extrasProducer = { defaultViewModelCreationExtras }
    )

    fun handleError(throwable: Throwable) {
        var errorDetails: ErrorDetails? = null
        var responseCode = ""
        // Only an HttpException supplies a body and a response code. For any other throwable,
        // responseCode stays empty.
        val errorBody = when (throwable) {
            is HttpException -> {
                responseCode = "${throwable.code()}"
                throwable.response()?.errorBody()
            }

            is RetrofitException -> null
            else -> null
        }

        if (errorBody != null) {
            try {
                // If parsing fails, the error is logged and errorDetails stays null, so the
                // throwable's own message is used.
                val errorResponse = JsonAdapters.errorJson.fromJson(errorBody.string())
                errorResponse?.let {
                    errorDetails = ErrorDetails(
                        code = it.error_code ?: responseCode,
                        message = it.message ?: it.error,
                        status = it.status
                    )
                }
            } catch (e: Exception) {
                Logger.e(e.message ?: "")
            }
        }

        // A code that is not numeric, or no code at all, takes the else branch.
        if (errorDetails?.code?.toIntOrNull()?.let { it == 401 } == true) {
            FragmentUtils.showMessage(this) {
                it.message = errorDetails?.message ?: throwable.message ?: "Unknown"
            }
        } else {
            FragmentUtils.showMessage(this) {
                it.message = errorDetails?.message ?: throwable.message ?: "Unknown"
            }
        }
    }

    fun toggleProgress(show: Boolean) {
        // The dialog is shown only if it was requested and is not already visible. In every other
        // case, a visible dialog is dismissed.
        if (show && progressDialog?.isShowing != true) {
            progressDialog?.show()
        } else if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is inflated before setContentView and setupViews, so subclasses can use its
        // views there.
        binding = inflateBinding(layoutInflater)
        progressDialog = LoadingDialog(this)
        setContentView(binding.root)
        setupViews()

        // The view model is resolved after the dialog exists, so the state observer can toggle the
        // dialog.
        val baseViewModel = viewModelLazy.value
        baseViewModel.state.onObserver(this, {
            toggleProgress(it)
        })
        baseViewModel.error.onObserver(this, {
            handleError(throwable = it)
        })
    }

    abstract fun inflateBinding(inflater: LayoutInflater): VB
    open fun setupViews() = initUi()
    open fun initUi() {}
}
