/*
 * Checks the shared Moshi adapters: a BaseResponse takes its data from the results key and leaves
 * it null when results is absent, and ErrorJson fills only the keys it finds.
 */
package com.quareto.battery_alarm.model.response

import com.quareto.battery_alarm.base.network.ErrorJson
import com.quareto.battery_alarm.model.entity.PokemonInfo
import com.squareup.moshi.Types
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import unnamed.JsonAdapters

class BaseResponseTest {
    @Test
    fun resultsBecomeDataAndMissingKeysAreNull() {
        val list = Types.newParameterizedType(List::class.java, PokemonInfo::class.java)
        val adapter = JsonAdapters.moshi.adapter<BaseResponse<List<PokemonInfo>>>(
            Types.newParameterizedType(BaseResponse::class.java, list))
        // The entry carries only a name, so PokemonInfo's second field comes out null.
        val response = adapter.fromJson("""{"next":null,"results":[{"name":"pikachu"}],"count":1}""")!!
        assertEquals(listOf(PokemonInfo("pikachu", null)), response.data)
        assertNull(adapter.fromJson("""{"count":0}""")!!.data)
    }

    @Test
    fun errorJsonReadsPresentKeysOnly() {
        // The extra code key leaves the result equal to one built from message and error_code
        // alone.
        val error = JsonAdapters.errorJson.fromJson("""{"message":"Not found","error_code":"404","code":1}""")
        assertEquals(ErrorJson(message = "Not found", error_code = "404"), error)
        assertEquals(ErrorJson(), JsonAdapters.errorJson.fromJson("{}"))
    }
}
