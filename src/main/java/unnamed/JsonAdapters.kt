/*
 * Holds one shared Moshi instance with Kotlin reflection support and its adapter for ErrorJson, so
 * error bodies and API responses parse with the same configuration.
 */
package unnamed

import com.quareto.battery_alarm.base.network.ErrorJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object JsonAdapters {
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    val errorJson: JsonAdapter<ErrorJson> = moshi.adapter(ErrorJson::class.java)
}

/** What an error shows: its code, message and status. */
data class ErrorDetails(val code: String?, val message: String?, val status: String?)
