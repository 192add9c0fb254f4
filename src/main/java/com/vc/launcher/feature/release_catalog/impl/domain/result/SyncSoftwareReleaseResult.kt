/*
 * Result of syncSoftwareRelease between two revisions: synced, already up to date, or an unknown
 * server error.
 */
package com.vc.launcher.feature.release_catalog.impl.domain.result

internal sealed interface SyncSoftwareReleaseResult {
    data object Success : SyncSoftwareReleaseResult
    data object AlreadyUpToDate : SyncSoftwareReleaseResult

    sealed interface ServerError : SyncSoftwareReleaseResult {
        data object Unknown : ServerError
    }
}
