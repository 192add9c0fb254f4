/*
 * Declares the release catalog's contract: the container factory, three intents, one action and
 * the screen state, whose phase is a ReleaseCatalogStatus.
 */
package com.vc.launcher.feature.release_catalog.api.container

import com.vc.launcher.feature.release_catalog.api.model.ReleaseCatalogStatus
import com.vc.launcher.ui.text.UiText
import pro.respawn.flowmvi.api.Container

interface ReleaseCatalogContainer : Container<ReleaseCatalogState, ReleaseCatalogIntent, ReleaseCatalogAction> {

    fun interface Factory {
        fun create(): ReleaseCatalogContainer
    }
}

sealed interface ReleaseCatalogIntent {
    /** Reconciles and reloads the stored data, then checks the server. */
    data object Refresh : ReleaseCatalogIntent

    /** A manual check for updates. */
    data object SyncReleaseCatalog : ReleaseCatalogIntent

    /**
     * In the tests, true also turns canCheckForUpdates off and a manual sync then leaves the state
     * unchanged.
     */
    data class InstallerWorkspaceArtifactFlowBusyChanged(val isBusy: Boolean) : ReleaseCatalogIntent
}

sealed interface ReleaseCatalogAction {
    data class ShowMessage(val message: UiText) : ReleaseCatalogAction
}

/**
 * Defaults give Idle with no revisions, version or sync time, and checks allowed.
 */
data class ReleaseCatalogState(
    val status: ReleaseCatalogStatus = ReleaseCatalogStatus.Idle,
    val localReleaseRevision: Int? = null,
    val remoteReleaseRevision: Int? = null,
    val installedPackageVersion: String? = null,
    val lastSyncEpochMs: Long? = null,
    val canCheckForUpdates: Boolean = true,
    val installerWorkspaceArtifactFlowBusy: Boolean = false,
)
