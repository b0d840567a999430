/*
 * Builds a Retrofit client for the pokemon API on the shared Moshi and exposes its two calls as
 * cold flows, so every collection makes a fresh request.
 */
package unnamed

import com.quareto.battery_alarm.model.entity.PokemonInfo
import com.quareto.battery_alarm.model.response.BaseResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

/** The pokemon web API at [baseUrl] (the app reads it from the pokemon_base_url string). */
class PokemonRepository(baseUrl: String) {
    /**
     * Retrofit rejects a baseUrl that does not end in "/", which is why callers pass URLs with a
     * trailing slash.
     */
    private val api = Retrofit.Builder().baseUrl(baseUrl)
        .addConverterFactory(MoshiConverterFactory.create(JsonAdapters.moshi))
        .build().create(Api::class.java)

    /** The listed pokemon, read when collected. */
    val pokemonInfoFlow: Flow<List<PokemonInfo>> = flow { emit(api.pokemonList().data) }

    /** The pokemon named [query]; an unknown name fails with the server's HttpException (404). */
    fun getPokemonInfo(query: String): Flow<PokemonInfo> = flow { emit(api.pokemon(query)) }

    /**
     * Retrofit generates the implementation from these annotations and resolves each path against
     * baseUrl.
     */
    interface Api {
        @GET("pokemon")
        suspend fun pokemonList(): BaseResponse<List<PokemonInfo>>

        @GET("pokemon/{name}")
        suspend fun pokemon(@Path("name") name: String): PokemonInfo
    }
}
