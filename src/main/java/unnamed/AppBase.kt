/*
 * Base classes that hand each activity and service to the application's inject method and give
 * activities the app's view-model factory.
 */
package unnamed

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

/** Base of the app's activities: the app's view-model factory and its injected fields. */
open class AppBaseActivity : AppCompatActivity() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (application as BaseApplication).viewModelFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        (application as BaseApplication).inject(this)
        super.onCreate(savedInstanceState)
    }
}

/** Base of the app's services: its injected fields are set on create. */
abstract class BaseService : Service() {
    override fun onCreate() {
        super.onCreate()
        (application as BaseApplication).inject(this)
    }
}

open class BaseReceiver : BroadcastReceiver() {
    /**
     * Does nothing; subclasses override it.
     */
    override fun onReceive(context: Context?, intent: Intent?) {}
}
