/*
 * Checks that the diff callback matches items by name alone and treats contents as equal only when
 * both fields of PokemonInfo match.
 */
package com.quareto.battery_alarm.model.entity

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PokemonDiffCallbackTest {
    @Test
    fun sameItemByNameSameContentsByAllFields() {
        val callback = PokemonDiffCallback.INSTANCE
        val pikachu = PokemonInfo("pikachu", "a")
        // Same name with a different second field still counts as the same item.
        assertTrue(callback.areItemsTheSame(pikachu, PokemonInfo("pikachu", "b")))
        assertFalse(callback.areItemsTheSame(pikachu, PokemonInfo("bulbasaur", "a")))
        assertTrue(callback.areContentsTheSame(pikachu, PokemonInfo("pikachu", "a")))
        assertFalse(callback.areContentsTheSame(pikachu, PokemonInfo("pikachu", "b")))
    }
}
