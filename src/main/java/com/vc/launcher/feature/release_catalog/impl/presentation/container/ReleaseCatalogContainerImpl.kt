/*
 * Holds the release catalog screen state in a FlowMVI store that refreshes a snapshot on start and
 * runs catalog checks on request. Store start sends Refresh, whose job marks the state as
 * Checking, loads a snapshot and then chains an automatic check registered under the Sync key. A
 * manual SyncReleaseCatalog starts a check only when no Sync or Refresh job runs and no cooldown
 * is pending, and afterwards it starts a cooldown job. The job manager keyed by Jobs is the state
 * shared between the reducer and these coroutines, and the installer busy flag arriving as an
 * intent feeds canCheckForUpdates.
 */
package com.vc.launcher.feature.release_catalog.impl.presentation.container

import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogAction
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogContainer
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogIntent
import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogState
import com.vc.launcher.feature.release_catalog.api.model.ReleaseCatalogStatus
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.BuildReleaseCatalogInitialStateUseCase
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.ExecuteReleaseCatalogCheckUseCase
import com.vc.launcher.feature.release_catalog.impl.domain.usecase.RefreshReleaseCatalogSnapshotUseCase
import com.vc.launcher.feature.release_catalog.impl.presentation.utils.toReleaseCatalogState
import com.vc.launcher.logging.LauncherLogger
import com.vc.launcher.logic.flowmvi.FlowMviStoreConfigurationFactory
import com.vc.launcher.logic.flowmvi.configureFlowMvi
import com.vc.launcher.logic.flowmvi.isJobActive
import com.vc.launcher.logic.flowmvi.registerOrIgnore
import com.vc.launcher.ui.text.unexpectedErrorUiText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.JobManager
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.manageJobs
import pro.respawn.flowmvi.plugins.reduce
import pro.respawn.flowmvi.plugins.registerOrReplace

internal class ReleaseCatalogContainerImpl(
    storeConfigurationFactory: FlowMviStoreConfigurationFactory,
    buildReleaseCatalogInitialStateUseCase: BuildReleaseCatalogInitialStateUseCase,
    private val refreshReleaseCatalogSnapshotUseCase: RefreshReleaseCatalogSnapshotUseCase,
    private val executeReleaseCatalogCheckUseCase: ExecuteReleaseCatalogCheckUseCase
) : ReleaseCatalogContainer {

    /**
     * The initial state is built once, synchronously, when the container is constructed.
     */
    override val store: Store<ReleaseCatalogState, ReleaseCatalogIntent, ReleaseCatalogAction> =
        store(buildReleaseCatalogInitialStateUseCase().toReleaseCatalogState()) {
            // On an error the handler emits a generic ShowMessage action, and the lambda ends by
            // yielding null.
            configureFlowMvi(storeConfigurationFactory, STORE_NAME) {
                action(
                    ReleaseCatalogAction.ShowMessage(
                        unexpectedErrorUiText()
                    )
                )
                null
            }

            // One job manager for the store; each Jobs key tracks at most one registered job, and
            // the reducer reads these keys to decide which intents to drop.
            val jobs = manageJobs<Jobs>()

            // Dispatches Refresh as soon as the store starts, so a snapshot load begins with no
            // user action.
            init {
                intent(ReleaseCatalogIntent.Refresh)
            }

            reduce { intent ->
                when (intent) {
                    is ReleaseCatalogIntent.Refresh -> {
                        // A Refresh arriving while a check runs is dropped, and a new Refresh
                        // replaces any earlier Refresh job.
                        if (!jobs.isJobActive(Jobs.Sync)) {
                            processRefresh(jobs).registerOrReplace(jobs, Jobs.Refresh)
                        }
                    }

                    is ReleaseCatalogIntent.SyncReleaseCatalog -> {
                        when {
                            // The running-job checks come before the cooldown check, so an active
                            // job decides which message is logged.
                            jobs.isJobActive(Jobs.Sync) || jobs.isJobActive(Jobs.Refresh) -> {
                                LauncherLogger.d(STORE_NAME) { "Refresh or Sync job active, SyncReleaseCatalog ignored" }
                            }

                            jobs.isJobActive(Jobs.ManualSyncCooldown) -> {
                                LauncherLogger.d(STORE_NAME) { "SyncReleaseCatalog ignored: manual sync cooldown active" }
                            }

                            else -> {
                                // requireCanCheck = true makes the check run only if
                                // canCheckForUpdates is true when the job starts.
                                processReleaseCatalogCheck(jobs, requireCanCheck = true)
                                    .registerOrIgnore(jobs, Jobs.Sync)
                            }
                        }
                    }

                    is ReleaseCatalogIntent.InstallerWorkspaceArtifactFlowBusyChanged -> {
                        // For example, isBusy = true yields canCheckForUpdates = false whatever
                        // the status, while isBusy = false with a non-Checking status yields true.
                        updateState {
                            copyUpdatingCanCheck(installerWorkspaceArtifactFlowBusy = intent.isBusy)
                        }
                    }
                }
            }
        }

    private fun PipelineContext<ReleaseCatalogState, ReleaseCatalogIntent, ReleaseCatalogAction>.processRefresh(
        jobs: JobManager<Jobs>
    ): Job {
        return launch {
            withState {
                if (!installerWorkspaceArtifactFlowBusy) {
                    updateState {
                        copyUpdatingCanCheck(status = ReleaseCatalogStatus.Checking)
                    }
                }
                // remoteReleaseRevision is taken from the state seen when this block started, before
                // the Checking update above.
                val snapshot = refreshReleaseCatalogSnapshotUseCase(remoteReleaseRevision)
                // The snapshot replaces the state, and Checking is applied again unless the
                // installer is busy, so the status does not drop out of Checking before the
                // chained check begins.
                updateState {
                    val refreshed = snapshot.toReleaseCatalogState(this)
                    if (installerWorkspaceArtifactFlowBusy) {
                        refreshed
                    } else {
                        refreshed.copyUpdatingCanCheck(status = ReleaseCatalogStatus.Checking)
                    }
                }
            }
            // Checking leaves canCheckForUpdates false, so this automatic check passes
            // requireCanCheck = false, or it would always be skipped.
            processReleaseCatalogCheck(jobs, requireCanCheck = false)
                .registerOrIgnore(jobs, Jobs.Sync)
        }
    }

    private fun PipelineContext<ReleaseCatalogState, ReleaseCatalogIntent, ReleaseCatalogAction>.processReleaseCatalogCheck(
        jobs: JobManager<Jobs>,
        requireCanCheck: Boolean = true
    ): Job {
        return launch {
            withState {
                // The condition is read from the state when the block begins; once it passes, the
                // status is set to Checking before the use case runs.
                if (!requireCanCheck || canCheckForUpdates) {
                    updateState {
                        copyUpdatingCanCheck(status = ReleaseCatalogStatus.Checking)
                    }
                    val snapshot = executeReleaseCatalogCheckUseCase()
                    updateState {
                        // The mapper receives requireCanCheck, so the manual and automatic paths
                        // can map the same snapshot differently.
                        snapshot.toReleaseCatalogState(this, requireCanCheck)
                    }
                }
            }
            // Only manual checks start a cooldown. The delay coroutine is a child of this check
            // job, so the job does not complete until the cooldown ends.
            if (requireCanCheck) {
                // Keeps further manual syncs blocked until the cooldown elapses, then recomputes canCheck.
                launch {
                    delay(MANUAL_SYNC_COOLDOWN)
                    updateState {
                        // Keeps the current status and only recomputes canCheckForUpdates once the
                        // delay has passed.
                        copyUpdatingCanCheck(status = status)
                    }
                }.registerOrReplace(jobs, Jobs.ManualSyncCooldown)
            }
        }
    }

    /**
     * Creates container instances.
     */
    fun interface Factory : ReleaseCatalogContainer.Factory {

        override fun create(): ReleaseCatalogContainerImpl
    }

    companion object {
        private const val STORE_NAME = "ReleaseCatalogContainer"
        /**
         * This is the delay between the end of a manual check and the recomputation of
         * canCheckForUpdates.
         */
        internal val MANUAL_SYNC_COOLDOWN: Duration = 3.toDuration(DurationUnit.SECONDS)

        /**
         * These are keys in the job manager; the reducer tests them to drop overlapping intents.
         */
        private enum class Jobs {
            Sync,
            Refresh,
            ManualSyncCooldown
        }
    }
}

/** Copies the state and recomputes canCheckForUpdates: false while checking or while the installer is busy. */
internal fun ReleaseCatalogState.copyUpdatingCanCheck(
    status: ReleaseCatalogStatus = this.status,
    installerWorkspaceArtifactFlowBusy: Boolean = this.installerWorkspaceArtifactFlowBusy,
): ReleaseCatalogState = copy(
    status = status,
    installerWorkspaceArtifactFlowBusy = installerWorkspaceArtifactFlowBusy,
    canCheckForUpdates = status != ReleaseCatalogStatus.Checking && !installerWorkspaceArtifactFlowBusy,
)
