package com.vc.launcher.logic.repository

import com.vc.launcher.model.SoftwareReleaseSyncState

interface SoftwareReleaseRepository {
    fun getCurrentSyncState(): SoftwareReleaseSyncState

    /** Replaces the stored state with what [transform] makes of it, as one step. */
    fun updateSyncState(transform: (SoftwareReleaseSyncState) -> SoftwareReleaseSyncState)
}
