/*
 * Keeps the stored installed revision in step with the POS version actually installed. When no
 * version can be read, any stored revision is cleared. When the trimmed installed version equals
 * the cached package's trimmed version, the stored revision is raised to that package's sync
 * revision. All writes go through the sync-state update on SoftwareReleaseRepository.
 */
package com.vc.launcher.feature.release_catalog.impl.domain.usecase

import com.vc.launcher.feature.release_catalog.impl.domain.repository.SoftwareReleasePackageRepository
import com.vc.launcher.logic.gateway.InstalledVcPosVersionGateway
import com.vc.launcher.logic.repository.SoftwareReleaseRepository

internal class ReconcilePersistedRevisionUseCase(
    private val softwareReleasePackageRepository: SoftwareReleasePackageRepository,
    private val softwareReleaseRepository: SoftwareReleaseRepository,
    private val installedVcPosVersionGateway: InstalledVcPosVersionGateway
) {

    suspend operator fun invoke() {
        val trimmedInstalledVersionName = installedVcPosVersionGateway.readInstalledVcPosVersionOrNull()
            ?.trim()
        // Only a null reading counts as "not installed" and clears the revision; any non-null
        // string goes on to the comparison.
        if (trimmedInstalledVersionName == null) {
            clearPersistedInstalledRevisionIfPresent()
            return
        }

        val cachedPackage = softwareReleasePackageRepository.getSoftwareReleasePackage() ?: return
        val cachedPackageVersionName = cachedPackage.version.trim()
        // Both sides are trimmed, so a version differing only by surrounding whitespace still
        // matches; any other mismatch leaves the state unchanged.
        if (trimmedInstalledVersionName != cachedPackageVersionName) {
            return
        }

        softwareReleaseRepository.updateSyncState { syncState ->
            val currentInstalledRevision = syncState.installedRevision
            val packageSyncRevision = cachedPackage.syncRevision
            // The revision is only raised, never lowered: stored 5 with package 3 keeps 5, while
            // stored null or 2 becomes 3.
            if (currentInstalledRevision == null || currentInstalledRevision < packageSyncRevision) {
                syncState.copy(installedRevision = packageSyncRevision)
            } else {
                syncState
            }
        }
    }

    private fun clearPersistedInstalledRevisionIfPresent() {
        // Reading first skips the write when nothing is stored.
        val currentSyncState = softwareReleaseRepository.getCurrentSyncState()
        if (currentSyncState.installedRevision == null) {
            return
        }

        softwareReleaseRepository.updateSyncState { syncState ->
            syncState.copy(installedRevision = null)
        }
    }
}
