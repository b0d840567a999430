package unnamed

import com.quareto.battery_alarm.base.network.ErrorJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object JsonAdapters {
    val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    val errorJson = moshi.adapter(ErrorJson::class.java)
}
