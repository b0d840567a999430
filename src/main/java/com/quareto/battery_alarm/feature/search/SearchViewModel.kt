/*
 * Turns edits of queryState into lookups: queries are conflated and blank ones dropped. Each
 * remaining query is looked up through the repository on the injected dispatcher, and each result
 * is stored in resultState. A newer query cancels the lookup still running for an older one.
 */
@file:OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)

package com.quareto.battery_alarm.feature.search

import androidx.lifecycle.viewModelScope
import com.quareto.battery_alarm.model.entity.PokemonInfo
import unnamed.BaseViewModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.transformLatest
import unnamed.PokemonRepository
import unnamed.QueryEmitter
import unnamed.QueryState
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class SearchViewModel(
    val repository: PokemonRepository,

    val dispatcher: CoroutineDispatcher,
) : BaseViewModel() {

    /**
     * Starts blank, so no lookup runs until a non-blank query is set.
     */
    val queryState = MutableStateFlow("")

    val resultState = MutableStateFlow(PokemonInfo(null, null))

    init {
        viewModelScope.launch {
            val source = queryState
            val state = QueryState()
            val queries = flow(QueryEmitter(state, source, null)).conflate()

            // only non-blank queries are searched
            val nonBlankQueries = object : Flow<String> {
                override suspend fun collect(collector: FlowCollector<String>) {
                    queries.collect { value ->
                        if (!value.isBlank()) {
                            collector.emit(value)
                        }
                    }
                }
            }

            // a new query cancels the lookup of the previous one
            val results = nonBlankQueries.transformLatest { query ->
                val info = repository.getPokemonInfo(query)
                // Only errors from collecting the returned flow are caught and passed to
                // errorChannel; that lookup then ends and later queries still run.
                val caught = info.catch { error ->
                    errorChannel.emit(error)
                }
                emitAll(caught)
            }.flowOn(dispatcher)

            results.collect {
                // Typing pik and then pikachu quickly may store only pikachu's result, since pik's
                // lookup is cancelled.
                resultState.value = it
            }
        }
    }
}
