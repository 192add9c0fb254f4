// Stand-in for the FlowMVI library (pro.respawn.flowmvi), which the registry does not serve:
// only the members this module calls.
package pro.respawn.flowmvi.plugins

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.StoreBuilder

/** Runs [block] each time the store starts, before the first intent. */
fun <S, I, A> StoreBuilder<S, I, A>.init(block: suspend PipelineContext<S, I, A>.() -> Unit) {
    init = block
}

/** Runs [block] for each intent, one after another in the order they were sent. */
fun <S, I, A> StoreBuilder<S, I, A>.reduce(block: suspend PipelineContext<S, I, A>.(intent: I) -> Unit) {
    reduce = block
}

/** Gets each exception of `init`, `reduce` and launched jobs; returning null marks it handled. */
fun <S, I, A> StoreBuilder<S, I, A>.recover(block: suspend PipelineContext<S, I, A>.(Exception) -> Exception?) {
    recover = block
}

fun <K : Any> StoreBuilder<*, *, *>.manageJobs(): JobManager<K> = JobManager()

/** Keeps at most one job per key; a finished job leaves the manager by itself. */
class JobManager<K : Any> {
    private val jobs = ConcurrentHashMap<K, Job>()

    operator fun get(key: K): Job? = jobs[key]

    /** Puts [job] under [key] and returns the job it took the place of. */
    fun put(key: K, job: Job): Job? = jobs.put(key, job).also {
        job.invokeOnCompletion { jobs.remove(key, job) }
    }
}

/** Registers this job under [key], cancelling the one registered there before. */
fun <K : Any> Job.registerOrReplace(manager: JobManager<K>, key: K) {
    manager.put(key, this)?.cancel()
}
