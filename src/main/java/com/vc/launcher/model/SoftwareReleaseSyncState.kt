package com.vc.launcher.model

import kotlinx.serialization.Serializable

/** What the launcher keeps between runs about the release catalog. */
@Serializable
data class SoftwareReleaseSyncState(
    val installedRevision: Int? = null,
    val lastUpdateCheckEpochMs: Long? = null,
    val catalogSyncCursor: Int? = null,
)
