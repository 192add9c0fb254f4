/*
 * Builds a ReleaseCatalogSnapshot of the release sync state. It runs the reconcile step first,
 * then reads the stored installed revision and the cached package. It compares the installed
 * revision with the remote one to pick a sync phase.
 */
package com.vc.launcher.feature.release_catalog.impl.domain.usecase

import com.vc.launcher.feature.release_catalog.impl.domain.model.ReleaseCatalogSnapshot
import com.vc.launcher.feature.release_catalog.impl.domain.model.ReleaseCatalogSyncPhase
import com.vc.launcher.feature.release_catalog.impl.domain.repository.SoftwareReleasePackageRepository
import com.vc.launcher.logic.repository.SoftwareReleaseRepository

internal class RefreshReleaseCatalogSnapshotUseCase(
    private val reconcilePersistedRevisionUseCase: ReconcilePersistedRevisionUseCase,
    private val softwareReleaseRepository: SoftwareReleaseRepository,
    private val softwareReleasePackageRepository: SoftwareReleasePackageRepository,
) {

    suspend operator fun invoke(
        persistedRemoteRevision: Int?,
    ): ReleaseCatalogSnapshot {
        // Must come before reading the sync state, so that the installed revision used below
        // already reflects what is installed now.
        reconcilePersistedRevisionUseCase()
        val syncState = softwareReleaseRepository.getCurrentSyncState()
        val installedRevision = syncState.installedRevision
        val cachedPackage = softwareReleasePackageRepository.getSoftwareReleasePackage()
        // Without a persisted remote revision, the installed one is taken as current
        val remoteRevision = persistedRemoteRevision
            ?: installedRevision
        // Branches are checked in order, so a null installed revision gives Idle even when a
        // remote one is known. Installed 4 with remote 6 gives UpdateAvailable; installed 6 with
        // remote 6 or 5 gives UpToDate.
        val syncPhase = when {
            installedRevision == null -> ReleaseCatalogSyncPhase.Idle
            remoteRevision == null -> ReleaseCatalogSyncPhase.UpToDate
            installedRevision >= remoteRevision -> ReleaseCatalogSyncPhase.UpToDate
            else -> ReleaseCatalogSyncPhase.UpdateAvailable
        }

        // The package version comes from the cache even when it no longer matches the installed
        // version.
        return ReleaseCatalogSnapshot(
            syncPhase = syncPhase,
            installedRevision = installedRevision,
            remoteRevision = remoteRevision,
            installedPackageVersion = cachedPackage?.version,
            lastUpdateCheckEpochMs = syncState.lastUpdateCheckEpochMs,
        )
    }
}
