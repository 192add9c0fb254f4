package com.vc.launcher.logic.flowmvi

import com.vc.launcher.logging.LauncherLogger
import kotlinx.coroutines.Job
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.StoreBuilder
import pro.respawn.flowmvi.plugins.JobManager
import pro.respawn.flowmvi.plugins.recover

/** The settings that every store of the launcher shares. */
class FlowMviStoreConfigurationFactory {
    fun configure(builder: StoreBuilder<*, *, *>, name: String) {
        builder.name = name
    }
}

/**
 * Applies the shared store settings under [name] and makes [onError] the store's error handler,
 * after logging the exception.
 */
fun <S, I, A> StoreBuilder<S, I, A>.configureFlowMvi(
    factory: FlowMviStoreConfigurationFactory,
    name: String,
    onError: suspend PipelineContext<S, I, A>.(Exception) -> Exception?,
) {
    factory.configure(this, name)
    recover { e ->
        LauncherLogger.w(name, e) { "Store error" }
        onError(e)
    }
}

fun <K : Any> JobManager<K>.isJobActive(key: K): Boolean = get(key)?.isActive == true

/** Registers this job under [key] unless a job is active there already; then this one is cancelled. */
fun <K : Any> Job.registerOrIgnore(manager: JobManager<K>, key: K) {
    if (manager.isJobActive(key)) cancel() else manager.put(key, this)
}
