/*
 * Holds an error response body parsed by Moshi through a generated adapter; every field is
 * optional and stays null when the JSON omits it.
 */
package com.quareto.battery_alarm.base.network

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ErrorJson(@Json(name = "message") val message: String? = null,
                     val error: String? = null,
                     @Json(name = "status") val status: String? = null,
                     val error_code: String? = null)
