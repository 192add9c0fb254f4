/*
 * Turns release catalog domain snapshots into UI state. The bootstrap mapper builds a fresh state
 * from the last check time and installed revision. The snapshot mapper copies onto a previous
 * state, so fields it leaves alone, such as the installer workspace busy flag, carry over, and it
 * derives the status and whether a check may start.
 */
package com.vc.launcher.feature.release_catalog.impl.presentation.utils

import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogState
import com.vc.launcher.feature.release_catalog.api.model.ReleaseCatalogStatus
import com.vc.launcher.feature.release_catalog.impl.domain.model.ReleaseCatalogBootstrapSnapshot
import com.vc.launcher.feature.release_catalog.impl.domain.model.ReleaseCatalogSnapshot
import com.vc.launcher.feature.release_catalog.impl.domain.model.ReleaseCatalogSyncPhase

internal fun ReleaseCatalogBootstrapSnapshot.toReleaseCatalogState() = ReleaseCatalogState(
    lastSyncEpochMs = lastUpdateCheckEpochMs,
    localReleaseRevision = installedRevision,
)

/**
 * Example: an UpToDate snapshot over a state whose busy flag is false gives status UpToDate and
 * canCheckForUpdates true, while the same call with suppressCanCheck true gives false.
 */
internal fun ReleaseCatalogSnapshot.toReleaseCatalogState(
    previous: ReleaseCatalogState,
    suppressCanCheck: Boolean = false,
): ReleaseCatalogState {
    val uiStatus = syncPhase.toReleaseCatalogStatus()
    return previous.copy(
        localReleaseRevision = installedRevision,
        remoteReleaseRevision = remoteRevision,
        installedPackageVersion = installedPackageVersion,
        lastSyncEpochMs = lastUpdateCheckEpochMs,
        canCheckForUpdates = when {
            suppressCanCheck -> false
            uiStatus == ReleaseCatalogStatus.Checking -> false
            previous.installerWorkspaceArtifactFlowBusy -> false
            else -> true
        },
        status = uiStatus,
    )
}

/**
 * The when has no else branch, so adding a sync phase stops compilation until that phase is mapped
 * here.
 */
private fun ReleaseCatalogSyncPhase.toReleaseCatalogStatus(): ReleaseCatalogStatus = when (this) {
    ReleaseCatalogSyncPhase.Idle -> ReleaseCatalogStatus.Idle
    ReleaseCatalogSyncPhase.Checking -> ReleaseCatalogStatus.Checking
    ReleaseCatalogSyncPhase.UpToDate -> ReleaseCatalogStatus.UpToDate
    ReleaseCatalogSyncPhase.UpdateAvailable -> ReleaseCatalogStatus.UpdateAvailable
    ReleaseCatalogSyncPhase.Error -> ReleaseCatalogStatus.Error
}
