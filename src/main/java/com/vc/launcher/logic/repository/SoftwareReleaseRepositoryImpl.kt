package com.vc.launcher.logic.repository

import com.vc.launcher.model.SoftwareReleaseSyncState
import com.vc.launcher.storage.JsonFileStore

/** Keeps the sync state in a file of the launcher's data directory, so it outlives a restart. */
class SoftwareReleaseRepositoryImpl(
    private val store: JsonFileStore<SoftwareReleaseSyncState>,
) : SoftwareReleaseRepository {

    @Synchronized
    override fun getCurrentSyncState(): SoftwareReleaseSyncState = store.read() ?: SoftwareReleaseSyncState()

    @Synchronized
    override fun updateSyncState(transform: (SoftwareReleaseSyncState) -> SoftwareReleaseSyncState) {
        store.write(transform(getCurrentSyncState()))
    }
}
