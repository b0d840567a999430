package com.quareto.battery_alarm.feature.search

import com.quareto.battery_alarm.model.entity.PokemonInfo
import unnamed.BaseViewModel
import kotlinx.coroutines.flow.flow as BlockFlow
import unnamed.CatchingFlow
import kotlinx.coroutines.flow.Flow as FlowSource
import kotlinx.coroutines.flow.FlowCollector as FlowSink
import unnamed.LatestTransformFlow
import unnamed.PokemonRepository
import unnamed.QueryEmitter
import unnamed.QueryState
import unnamed.WorkDispatcher
import unnamed.conflateFlow
import kotlinx.coroutines.flow.emitAll
import unnamed.launch
import unnamed.onDispatcher
import unnamed.scopeOf
import kotlinx.coroutines.flow.MutableStateFlow as stateHolderOf

class SearchViewModel(
    val repository: PokemonRepository,

    val dispatcher: WorkDispatcher,
) : BaseViewModel() {

    /**
     * The initial query is empty and therefore blank, so nothing is searched until text is
     * entered.
     */
    val queryState = stateHolderOf("")

    val resultState = stateHolderOf(PokemonInfo(null, null))

    init {
        launch(scopeOf(this)) {
            val source = queryState
            val state = QueryState()
            // Conflated: while a lookup is busy, only the latest query waits.
            val queries = conflateFlow(BlockFlow(QueryEmitter(state, source, null)))

            // only non-blank queries are searched
            val nonBlankQueries = object : FlowSource<String> {
                override suspend fun collect(collector: FlowSink<String>) {
                    queries.collect { value ->
                        if (!value.isBlank()) {
                            collector.emit(value)
                        }
                    }
                }
            }

            // a new query cancels the lookup of the previous one
            val results = LatestTransformFlow<String, PokemonInfo>(
                { query ->
                    val info = repository.getPokemonInfo(query)
                    // A failed lookup goes to errorChannel, and resultState keeps its last value.
                    val caught = CatchingFlow(info) { error ->
                        errorChannel.emit(error)
                    }
                    emitAll(caught)
                },
                nonBlankQueries,
            ).onDispatcher(dispatcher)

            results.collect {
                // Blank queries are filtered out, so clearing the query leaves the last result in
                // place.
                resultState.value = it
            }
        }
    }
}
