/*
 * Checks that HomeViewModel serves the repository's list from a local stub server and replays it
 * to later subscribers after the server is gone.
 */
package com.quareto.battery_alarm.feature.home

import com.quareto.battery_alarm.model.entity.PokemonInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pokeapi.PokeApiStub
import unnamed.PokemonRepository
import unnamed.awaitMain

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private fun firstValue(model: HomeViewModel): Any {
        var value: Any? = null
        // Unconfined starts collecting at once on this thread, and awaitMain then waits for value
        // to be set.
        CoroutineScope(Dispatchers.Unconfined).launch { value = model.pokemonInfo.first() }
        return awaitMain { value }
    }

    @Test
    fun sharesTheRepositoryListAndReplaysIt() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = PokeApiStub.start(0)
        val model = HomeViewModel(PokemonRepository("http://127.0.0.1:${server.address.port}/"))
        val list = firstValue(model) as List<*>
        assertEquals(listOf("bulbasaur", "charmander", "squirtle", "pikachu"), list.map { (it as PokemonInfo).name })
        // With the server stopped, any new request fails, so an equal second result must come from
        // the shared value.
        server.stop(0)
        // a later subscriber gets the shared value without a new request
        assertEquals(list, firstValue(model))
    }
}
