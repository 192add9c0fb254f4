/*
 * Lists every outcome a release sync can report, as a sealed hierarchy so a `when` over it needs
 * no else branch. Only the revision comparison cases carry both a local and a remote version.
 */
package com.vc.launcher.feature.release_catalog.impl.domain.result

sealed interface SyncSoftwareReleaseUseCaseResult {

    sealed interface RevisionComparison : SyncSoftwareReleaseUseCaseResult {
        val localVersion: Int
        val remoteVersion: Int

        data class NeedToUpdate(
            override val localVersion: Int,
            override val remoteVersion: Int
        ) : RevisionComparison

        data class AlreadyUpToDate(
            override val localVersion: Int,
            override val remoteVersion: Int
        ) : RevisionComparison
    }

    sealed interface ServerError : SyncSoftwareReleaseUseCaseResult {
        data object Unknown : ServerError
    }

    data class Success(
        val remoteVersion: Int
    ) : SyncSoftwareReleaseUseCaseResult

    /**
     * Has no local version, so a caller has no installed revision to take from this result.
     */
    data class AlreadyUpToDateNoLocalMetadata(
        val remoteVersion: Int
    ) : SyncSoftwareReleaseUseCaseResult
}
