/*
 * Runs one release sync and turns its outcome into a catalog snapshot. The sync runs first, and
 * the clock and the installed package are read only after it returns, so the recorded check time
 * falls after the sync. Each branch first writes that time into the stored sync state, then builds
 * the snapshot. Both up-to-date outcomes map to UpToDate. NeedToUpdate and Success map to
 * UpdateAvailable, and the server error maps to Error.
 */
package com.vc.launcher.feature.release_catalog.impl.domain.usecase

import com.vc.launcher.feature.release_catalog.impl.domain.model.ReleaseCatalogSnapshot
import com.vc.launcher.feature.release_catalog.impl.domain.model.ReleaseCatalogSyncPhase
import com.vc.launcher.feature.release_catalog.impl.domain.repository.SoftwareReleasePackageRepository
import com.vc.launcher.feature.release_catalog.impl.domain.result.SyncSoftwareReleaseUseCaseResult
import com.vc.launcher.logic.repository.SoftwareReleaseRepository
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

internal class ExecuteReleaseCatalogCheckUseCase(
    private val syncSoftwareReleaseUseCase: SyncSoftwareReleaseUseCase,
    private val softwareReleaseRepository: SoftwareReleaseRepository,
    private val softwareReleasePackageRepository: SoftwareReleasePackageRepository
) {
    @OptIn(ExperimentalTime::class)
    suspend operator fun invoke(): ReleaseCatalogSnapshot {
        val result = syncSoftwareReleaseUseCase()
        // Read once, so the stored check time and the snapshot's lastUpdateCheckEpochMs hold the
        // same value.
        val nowEpochMs = Clock.System.now().toEpochMilliseconds()
        // Null when the package repository returns no package, and then every branch carries a
        // null installedPackageVersion.
        val installedPackageVersion = softwareReleasePackageRepository.getSoftwareReleasePackage()?.version

        // Every outcome, including a server error, records the time of this check.
        return when (result) {
            is SyncSoftwareReleaseUseCaseResult.AlreadyUpToDateNoLocalMetadata -> {
                softwareReleaseRepository.updateSyncState { currentState ->
                    currentState.copy(lastUpdateCheckEpochMs = nowEpochMs)
                }
                // No local metadata exists, so installedRevision is null even though the phase is
                // UpToDate. remoteRevision still comes from the sync.
                ReleaseCatalogSnapshot(
                    syncPhase = ReleaseCatalogSyncPhase.UpToDate,
                    installedRevision = null,
                    remoteRevision = result.remoteVersion,
                    installedPackageVersion = installedPackageVersion,
                    lastUpdateCheckEpochMs = nowEpochMs
                )
            }

            is SyncSoftwareReleaseUseCaseResult.RevisionComparison.AlreadyUpToDate -> {
                softwareReleaseRepository.updateSyncState { currentState ->
                    currentState.copy(lastUpdateCheckEpochMs = nowEpochMs)
                }
                ReleaseCatalogSnapshot(
                    syncPhase = ReleaseCatalogSyncPhase.UpToDate,
                    installedRevision = result.localVersion,
                    remoteRevision = result.remoteVersion,
                    installedPackageVersion = installedPackageVersion,
                    lastUpdateCheckEpochMs = nowEpochMs
                )
            }

            is SyncSoftwareReleaseUseCaseResult.RevisionComparison.NeedToUpdate -> {
                softwareReleaseRepository.updateSyncState { currentState ->
                    currentState.copy(lastUpdateCheckEpochMs = nowEpochMs)
                }
                // For example, a NeedToUpdate with localVersion 3 and remoteVersion 5 gives
                // UpdateAvailable with installedRevision 3 and remoteRevision 5.
                ReleaseCatalogSnapshot(
                    syncPhase = ReleaseCatalogSyncPhase.UpdateAvailable,
                    installedRevision = result.localVersion,
                    remoteRevision = result.remoteVersion,
                    installedPackageVersion = installedPackageVersion,
                    lastUpdateCheckEpochMs = nowEpochMs
                )
            }

            SyncSoftwareReleaseUseCaseResult.ServerError.Unknown -> {
                softwareReleaseRepository.updateSyncState { currentState ->
                    currentState.copy(lastUpdateCheckEpochMs = nowEpochMs)
                }
                // The error result carries no versions, so the installed revision is read back
                // from the repository after the timestamp update. remoteRevision stays null
                // because the result holds no remote version.
                ReleaseCatalogSnapshot(
                    syncPhase = ReleaseCatalogSyncPhase.Error,
                    installedRevision = softwareReleaseRepository.getCurrentSyncState().installedRevision,
                    remoteRevision = null,
                    installedPackageVersion = installedPackageVersion,
                    lastUpdateCheckEpochMs = nowEpochMs
                )
            }

            is SyncSoftwareReleaseUseCaseResult.Success -> {
                softwareReleaseRepository.updateSyncState { currentState ->
                    currentState.copy(lastUpdateCheckEpochMs = nowEpochMs)
                }
                // Success is reported as UpdateAvailable, not UpToDate. Its installed revision
                // comes from a repository read made after the timestamp update, because the result
                // carries only the remote version.
                ReleaseCatalogSnapshot(
                    syncPhase = ReleaseCatalogSyncPhase.UpdateAvailable,
                    installedRevision = softwareReleaseRepository.getCurrentSyncState().installedRevision,
                    remoteRevision = result.remoteVersion,
                    installedPackageVersion = installedPackageVersion,
                    lastUpdateCheckEpochMs = nowEpochMs
                )
            }
        }
    }
}
