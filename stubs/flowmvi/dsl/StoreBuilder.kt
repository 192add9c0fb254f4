// Stand-in for the FlowMVI library (pro.respawn.flowmvi), which the registry does not serve:
// only the members this module calls.
package pro.respawn.flowmvi.dsl

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store

class StoreBuilder<S, I, A> internal constructor() {
    var name: String = "Store"
    internal var init: (suspend PipelineContext<S, I, A>.() -> Unit)? = null
    internal var reduce: (suspend PipelineContext<S, I, A>.(I) -> Unit)? = null
    internal var recover: (suspend PipelineContext<S, I, A>.(Exception) -> Exception?)? = null
}

fun <S, I, A> store(initial: S, configure: StoreBuilder<S, I, A>.() -> Unit): Store<S, I, A> =
    StoreImpl(initial, StoreBuilder<S, I, A>().apply(configure))

private class StoreImpl<S, I, A>(initial: S, private val builder: StoreBuilder<S, I, A>) : Store<S, I, A> {
    override val states = MutableStateFlow(initial)
    private val intents = Channel<I>(Channel.UNLIMITED)
    private val actionChannel = Channel<A>(Channel.UNLIMITED)
    override val actions = actionChannel.receiveAsFlow()

    override fun intent(intent: I) {
        intents.trySend(intent)
    }

    override fun start(scope: CoroutineScope): Job {
        lateinit var context: Pipeline
        val handler = CoroutineExceptionHandler { _, e -> if (e is Exception) context.launch { context.handle(e) } }
        context = Pipeline(CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) + CoroutineName(builder.name) + handler))
        context.launch {
            context.catching { builder.init?.invoke(context) }
            for (intent in intents) context.catching { builder.reduce?.invoke(context, intent) }
        }
        return context.coroutineContext[Job]!!
    }

    private inner class Pipeline(scope: CoroutineScope) : PipelineContext<S, I, A>, CoroutineScope by scope {
        override suspend fun withState(block: suspend S.() -> Unit) = block(states.value)
        /**
         * Here updateState does not suspend and takes no lock, unlike FlowMVI, whose updateState
         * is a suspend function that runs state changes one at a time; in this stub, states.update
         * retries until its compare-and-set succeeds, so transform may run more than once when two
         * updates race.
         */
        override fun updateState(transform: S.() -> S) = states.update(transform)
        override fun intent(intent: I) = this@StoreImpl.intent(intent)
        override suspend fun action(action: A) = actionChannel.send(action)

        suspend fun catching(block: suspend () -> Unit) = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            handle(e)
        }

        /** Hands [e] to the recover handler; an exception it does not handle stops the store. */
        suspend fun handle(e: Exception) {
            val unhandled = builder.recover.let { recover -> if (recover == null) e else recover(this, e) } ?: return
            cancel(CancellationException("${builder.name} stopped by an unhandled exception", unhandled))
        }
    }
}
