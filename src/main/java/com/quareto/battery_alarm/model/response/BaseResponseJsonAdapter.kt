/*
 * Reads one JSON object key by key into BaseResponse(count, data). The results value is parsed by
 * the adapter for the response's single type argument. Unknown keys are skipped, and writing
 * always throws.
 */
package com.quareto.battery_alarm.model.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

/**
 * The adapter that `@JsonClass(generateAdapter = true)` on [BaseResponse] makes Moshi look up by
 * this name; Moshi's code generator reads Kotlin classes only, so it is written here. A missing
 * key leaves its field null.
 */
class BaseResponseJsonAdapter<T>(moshi: Moshi, types: Array<Type>) : JsonAdapter<BaseResponse<T>>() {
    /**
     * The option order fixes the indices that selectName returns: 0 for count, 1 for results.
     */
    private val names = JsonReader.Options.of("count", "results")
    /**
     * The boxed Integer type matches the nullable count field.
     */
    private val countAdapter = moshi.adapter(Int::class.javaObjectType)
    /**
     * The first type argument is the type that fills the data field.
     */
    private val dataAdapter = moshi.adapter<T>(types[0])

    override fun fromJson(reader: JsonReader): BaseResponse<T> {
        var count: Int? = null
        var data: T? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(names)) {
                0 -> count = countAdapter.fromJson(reader)
                1 -> data = dataAdapter.fromJson(reader)
                else -> {
                    // selectName returns -1 without consuming an unmatched name, so both the name
                    // and its value must be skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return BaseResponse(count, data)
    }

    /** The app only reads responses. */
    override fun toJson(writer: JsonWriter, value: BaseResponse<T>?) = throw UnsupportedOperationException()
}
