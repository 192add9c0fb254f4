// Stand-in for the FlowMVI library (pro.respawn.flowmvi), which the registry does not serve:
// only the members this module calls.
package pro.respawn.flowmvi.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** A state holder that takes intents in order, reduces them and emits states and actions. */
interface Store<S, I, A> {
    val states: StateFlow<S>
    val actions: Flow<A>

    fun intent(intent: I)

    /** Starts the store in [scope]; the returned job stops it when cancelled. */
    fun start(scope: CoroutineScope): Job
}

interface Container<S, I, A> {
    val store: Store<S, I, A>
}

/** What `init`, `reduce` and `recover` run in: the store's own scope. */
interface PipelineContext<S, I, A> : CoroutineScope {
    /** Runs [block] with the state as it is now; [updateState] may be called inside it. */
    suspend fun withState(block: suspend S.() -> Unit)

    /** Replaces the state atomically with what [transform] returns for the current one. */
    fun updateState(transform: S.() -> S)

    fun intent(intent: I)

    suspend fun action(action: A)
}
