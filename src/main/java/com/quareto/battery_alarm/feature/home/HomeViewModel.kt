@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package com.quareto.battery_alarm.feature.home

import kotlin.coroutines.EmptyCoroutineContext
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.flow.SharedFlow
import unnamed.ActionFlow
import unnamed.BaseViewModel
import unnamed.ChannelDefaults
import unnamed.ChannelFlowBase
import unnamed.CollectTransform
import unnamed.ErrorTransform
import unnamed.FlowAdapter
import unnamed.FlowWrapper
import unnamed.InitialTransform
import kotlinx.coroutines.channels.BufferOverflow as OverflowStrategy
import unnamed.PokemonRepository
import unnamed.SharingConfig
import unnamed.SharingJob
import unnamed.SharingPolicy
import unnamed.StartFlow
import unnamed.StartTransform
import unnamed.TransformFlow
import unnamed.chainFlow
import unnamed.launch
import unnamed.scopeOf
import unnamed.sharedFlowOf
import unnamed.sharingNoValue

class HomeViewModel(
    val repository: PokemonRepository,
) : BaseViewModel() {
    /** The repository's list, shared with one replayed value. */
    val pokemonInfo: SharedFlow<Any?>

    init {
        val source = repository.pokemonInfoFlow
        val scope = scopeOf(this)
        val scoped = chainFlow(source, InitialTransform(null, scope))
        val collectTransform = CollectTransform(null)
        val transformed = TransformFlow(scoped, collectTransform, null)
        val wrapped = FlowWrapper(transformed)
        val adapted = FlowAdapter(wrapped)
        val startTransform = StartTransform(null, null)
        val started = StartFlow(startTransform, adapted)
        val errorTransform = ErrorTransform(null, null)
        val upstream = ActionFlow(started, errorTransform)

        // collects the upstream into a shared flow that replays one value
        val sharingMode = SharingPolicy.defaults.lazily
        val overflow = OverflowStrategy.SUSPEND
        // Replay is 1, so the extra buffer is the default capacity minus one, and never below 0. A
        // default capacity of 64 gives 63.
        var extraCapacity = 1.coerceAtLeast(ChannelDefaults.settings.defaultCapacity) - 1
        val upstreamAny: Any = upstream
        var config: SharingConfig? = null
        if (upstreamAny is ChannelFlowBase) {
            // When the upstream's channel operators can be dropped, its own buffer size, overflow
            // and context carry over to the sharing.
            val fused = upstreamAny.dropChannelOperators()
            if (fused != null) {
                val flowCapacity = upstreamAny.capacity
                // Any other capacity becomes the extra buffer as is.
                if (flowCapacity != -3 && flowCapacity != -2 && flowCapacity != 0) {
                    extraCapacity = flowCapacity
                } else if (upstreamAny.onBufferOverflow != overflow || flowCapacity == 0) {
                    extraCapacity = 0
                }
                config = SharingConfig(fused, extraCapacity, upstreamAny.onBufferOverflow, upstreamAny.context)
            }
        }
        // Without fusion the upstream is shared as is, with SUSPEND and no added context.
        if (config == null) {
            config = SharingConfig(upstream, extraCapacity, overflow, EmptyCoroutineContext)
        }
        val shared = sharedFlowOf(1, config.extraBufferCapacity, config.onBufferOverflow)
        pokemonInfo = shared
        val context = config.context
        val sharedUpstream = config.upstream
        val noValue = sharingNoValue
        // start mode 4 unless sharing starts eagerly, then 1
        launch(
            scope,
            context,
            if (sharingMode != SharingPolicy.defaults.eagerly) 4 else 1,
            SharingJob(sharingMode, sharedUpstream, shared, noValue, null),
        )
    }
}
