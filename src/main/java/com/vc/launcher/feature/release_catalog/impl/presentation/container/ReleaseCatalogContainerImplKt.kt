package com.vc.launcher.feature.release_catalog.impl.presentation.container

import com.vc.launcher.feature.release_catalog.api.container.ReleaseCatalogState
import com.vc.launcher.feature.release_catalog.api.model.ReleaseCatalogStatus

/** Copies the state and recomputes canCheckForUpdates: false while checking or while the installer is busy. */
internal fun ReleaseCatalogState.copyUpdatingCanCheck(
    status: ReleaseCatalogStatus = this.status,
    installerWorkspaceArtifactFlowBusy: Boolean = this.installerWorkspaceArtifactFlowBusy,
): ReleaseCatalogState = copy(
    status = status,
    installerWorkspaceArtifactFlowBusy = installerWorkspaceArtifactFlowBusy,
    canCheckForUpdates = status != ReleaseCatalogStatus.Checking && !installerWorkspaceArtifactFlowBusy,
)
