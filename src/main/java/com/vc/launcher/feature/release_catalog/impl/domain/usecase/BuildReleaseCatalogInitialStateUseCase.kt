/*
 * Builds the release catalog's starting snapshot by reading the repository's current sync state
 * once and copying its installed revision and last update check time into it; nothing is written
 * back to the repository.
 */
package com.vc.launcher.feature.release_catalog.impl.domain.usecase

import com.vc.launcher.feature.release_catalog.impl.domain.model.ReleaseCatalogBootstrapSnapshot
import com.vc.launcher.logic.repository.SoftwareReleaseRepository

internal class BuildReleaseCatalogInitialStateUseCase(
    private val softwareReleaseRepository: SoftwareReleaseRepository
) {
    operator fun invoke(): ReleaseCatalogBootstrapSnapshot {
        val syncState = softwareReleaseRepository.getCurrentSyncState()
        return ReleaseCatalogBootstrapSnapshot(
            installedRevision = syncState.installedRevision,
            lastUpdateCheckEpochMs = syncState.lastUpdateCheckEpochMs
        )
    }
}
