package com.quareto.battery_alarm.model.entity

/** A pokemon as the web API lists it: its name and the address of its entry. */
data class PokemonInfo(val name: String?, val url: String?)
