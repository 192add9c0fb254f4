// Stand-in for the FlowMVI library's Essenty integration (pro.respawn.flowmvi:essenty), which the
// registry does not serve: only the member this module calls.
package pro.respawn.flowmvi.essenty.dsl

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.arkivanov.essenty.instancekeeper.InstanceKeeperOwner
import com.arkivanov.essenty.instancekeeper.retainedInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.Store

/**
 * The store of the container that [factory] makes, kept in the instance keeper: created and started
 * on a scope of its own once, stopped when the keeper is destroyed.
 */
fun <S, I, A> InstanceKeeperOwner.retainedStore(factory: () -> Container<S, I, A>): Store<S, I, A> =
    retainedInstance(RetainedStore::class) { RetainedStore(factory().store) }.store

private class RetainedStore<S, I, A>(val store: Store<S, I, A>) : InstanceKeeper.Instance {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        store.start(scope)
    }

    override fun onDestroy() = scope.cancel()
}
