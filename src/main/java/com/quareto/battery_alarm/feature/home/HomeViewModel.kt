/*
 * Exposes the repository's info flow as a shared flow. The upstream is built through a chain of
 * flow stages, and a buffer size and context are chosen, possibly by fusing with a channel-based
 * upstream. A coroutine in viewModelScope then feeds that upstream into a MutableSharedFlow with a
 * replay of one.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.quareto.battery_alarm.feature.home

import androidx.lifecycle.viewModelScope
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.internal.ChannelFlow
import unnamed.ActionFlow
import unnamed.BaseViewModel
import unnamed.ChannelDefaults
import unnamed.CollectTransform
import unnamed.ErrorTransform
import unnamed.InitialTransform
import kotlinx.coroutines.channels.BufferOverflow
import unnamed.PokemonRepository
import unnamed.SharingConfig
import unnamed.SharingJob
import unnamed.StartFlow
import unnamed.StartTransform
import unnamed.TransformFlow
import unnamed.chainFlow
import kotlinx.coroutines.launch
import unnamed.sharingNoValue

class HomeViewModel(
    val repository: PokemonRepository,
) : BaseViewModel() {
    /** The repository's list, shared with one replayed value. */
    val pokemonInfo: SharedFlow<Any?>

    init {
        val source = repository.pokemonInfoFlow
        val scope = viewModelScope
        val scoped = chainFlow(source, InitialTransform(null, scope))
        val collectTransform = CollectTransform(null)
        val transformed = TransformFlow(scoped, collectTransform, null)
        val startTransform = StartTransform(null, null)
        val started = StartFlow(startTransform, transformed)
        val errorTransform = ErrorTransform(null, null)
        val upstream = ActionFlow(started, errorTransform)

        // collects the upstream into a shared flow that replays one value
        val sharingMode = SharingStarted.Lazily
        val overflow = BufferOverflow.SUSPEND
        // The default extra buffer is the default channel capacity minus the one replayed slot,
        // never below 0: a capacity of 64 gives 63, and 0 or 1 gives 0.
        var extraCapacity = 1.coerceAtLeast(ChannelDefaults.settings.defaultCapacity) - 1
        var config: SharingConfig? = null
        if (upstream is ChannelFlow<*>) {
            val fused = upstream.dropChannelOperators()
            if (fused != null) {
                val flowCapacity = upstream.capacity
                // A fusible channel upstream with an explicit capacity (anything but -3, BUFFERED
                // or RENDEZVOUS) lends that capacity as the extra buffer. A RENDEZVOUS upstream,
                // or one whose overflow policy is not SUSPEND, gets none.
                if (flowCapacity != -3 && flowCapacity != Channel.BUFFERED && flowCapacity != Channel.RENDEZVOUS) {
                    extraCapacity = flowCapacity
                } else if (upstream.onBufferOverflow != overflow || flowCapacity == Channel.RENDEZVOUS) {
                    extraCapacity = 0
                }
                // The fused flow keeps its own overflow policy and context, so they apply to the
                // shared flow and to the sharing coroutine.
                config = SharingConfig(fused, extraCapacity, upstream.onBufferOverflow, upstream.context)
            }
        }
        if (config == null) {
            // Otherwise the upstream is collected as it is, suspending on a full buffer, in the
            // scope's own context.
            config = SharingConfig(upstream, extraCapacity, overflow, EmptyCoroutineContext)
        }
        // Replay 1 lets each new subscriber receive the latest value at once;
        // config.extraBufferCapacity adds slots after it.
        val shared = MutableSharedFlow<Any?>(1, config.extraBufferCapacity, config.onBufferOverflow)
        pokemonInfo = shared
        val context = config.context
        val sharedUpstream = config.upstream
        val noValue = sharingNoValue
        // starts undispatched unless sharing starts eagerly
        scope.launch(
            context,
            if (sharingMode != SharingStarted.Eagerly) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT,
            SharingJob(sharingMode, sharedUpstream, shared, noValue, null),
        )
    }
}
