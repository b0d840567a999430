/*
 * Drives SearchViewModel through its query state against a stub server and checks results, errors,
 * newer queries replacing older ones, and blank queries.
 */
package com.quareto.battery_alarm.feature.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pokeapi.PokeApiStub
import retrofit2.HttpException
import unnamed.PokemonRepository
import unnamed.awaitMain
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SearchViewModelTest {
    private val server = PokeApiStub.start(0)
    private val url = "http://127.0.0.1:${server.address.port}/"
    /**
     * Each test gets its own server and model; Dispatchers.IO runs the network calls off the main
     * thread.
     */
    private val model = SearchViewModel(PokemonRepository(url), Dispatchers.IO)

    @After
    fun stop() = server.stop(0)

    /**
     * Waits until the result state holds the pokemon with the given name.
     */
    private fun result(name: String) = awaitMain { model.resultState.value.takeIf { it.name == name } }

    @Test
    fun queryFindsPokemonAndNewerQueryReplacesOlder() {
        model.queryState.value = "pikachu"
        assertEquals("${url}pokemon/pikachu/", result("pikachu").url)
        // Two queries in a row, and only the newer one's result is awaited.
        model.queryState.value = "squirtle"
        model.queryState.value = "bulbasaur"
        assertEquals("${url}pokemon/bulbasaur/", result("bulbasaur").url)
    }

    @Test
    fun unknownNameGoesToErrorChannelAndBlankQuerySearchesNothing() {
        val errors = CopyOnWriteArrayList<Throwable>()
        // Collects every error from the start, before any query runs.
        CoroutineScope(Dispatchers.Unconfined).launch { model.errorChannel.collect { errors += it } }
        model.queryState.value = "pikachu"
        result("pikachu")
        model.queryState.value = "missingno"
        assertEquals(404, (awaitMain { errors.firstOrNull() } as HttpException).code())
        model.queryState.value = "  "
        // Allows half a second for any stray search; the count staying at 1 shows the blank query
        // sent nothing.
        Thread.sleep(500)
        assertEquals(1, errors.size)
        // The failed query and the blank query left the last found result in place.
        assertEquals("pikachu", result("pikachu").name)
    }
}
