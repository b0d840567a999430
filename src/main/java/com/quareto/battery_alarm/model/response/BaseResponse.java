/*
 * Moshi's generated adapter maps the JSON fields count and results onto this generic wrapper. Only
 * the results payload can be read, through getData.
 */
package com.quareto.battery_alarm.model.response;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = true)
public final class BaseResponse<T> {

    private final Integer count;

    private final T data;

    public BaseResponse(@Json(name = "count") Integer count, @Json(name = "results") T data) {
        this.count = count;
        this.data = data;
    }

    public final T getData() {
        return this.data;
    }
}
