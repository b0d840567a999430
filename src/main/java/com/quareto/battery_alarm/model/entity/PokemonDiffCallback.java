/*
 * A shared INSTANCE of a BaseDiffCallback subclass that adds no behaviour of its own.
 */
package com.quareto.battery_alarm.model.entity;

import unnamed.BaseDiffCallback;

public final class PokemonDiffCallback extends BaseDiffCallback {

    public static final PokemonDiffCallback INSTANCE = new PokemonDiffCallback();
}
