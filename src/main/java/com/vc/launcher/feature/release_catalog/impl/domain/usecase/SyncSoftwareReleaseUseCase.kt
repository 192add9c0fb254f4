/*
 * Runs one catalog sync pass: it reconciles the persisted revision, reads the remote version,
 * picks where the package sync should start from the stored cursor and the cached package, and
 * maps the sync outcome to a use-case result. The sync state in SoftwareReleaseRepository is the
 * shared state. It is read once as a snapshot, and it is changed only through
 * clearPersistedSyncCursor and advanceCatalogSyncCursor. The cursor moves forward only after a
 * sync reports Success or AlreadyUpToDate, so a failed sync leaves it unchanged for the next pass.
 */
package com.vc.launcher.feature.release_catalog.impl.domain.usecase

import com.vc.launcher.feature.release_catalog.impl.domain.repository.SoftwareReleasePackageRepository
import com.vc.launcher.feature.release_catalog.impl.domain.result.SoftwareReleaseVersionResult
import com.vc.launcher.feature.release_catalog.impl.domain.result.SyncSoftwareReleaseResult
import com.vc.launcher.feature.release_catalog.impl.domain.result.SyncSoftwareReleaseUseCaseResult
import com.vc.launcher.logic.repository.SoftwareReleaseRepository
import com.vc.launcher.model.SoftwareReleaseSyncState
import kotlinx.coroutines.flow.firstOrNull

/**
 * Reconciles the persisted revision, then compares the remote version from
 * [SoftwareReleasePackageRepository.getSoftwareReleaseVersion] with the persisted catalog sync cursor
 * ([SoftwareReleaseSyncState.catalogSyncCursor]) and the cached package
 * ([SoftwareReleasePackageRepository.getSoftwareReleasePackage]):
 * - No cached package → [synchronizeMissingCacheRow].
 * - Cached package and `remote version == cursor` → classify against the installed revision without syncing.
 * - Cached package and `remote version < cursor` → clear the cursor, then
 *   [SoftwareReleasePackageRepository.syncSoftwareRelease] from revision 0.
 * - Cached package and `remote version > cursor` → incremental sync starting at the cursor.
 * - Cached package and no cursor → sync from revision 0.
 *
 * On [SyncSoftwareReleaseResult.Success] / [SyncSoftwareReleaseResult.AlreadyUpToDate] the cursor is advanced
 * to the remote version (forward only). The cursor is not the installed revision.
 */
internal class SyncSoftwareReleaseUseCase(
    private val reconcilePersistedRevisionUseCase: ReconcilePersistedRevisionUseCase,
    private val softwareReleasePackageRepository: SoftwareReleasePackageRepository,
    private val softwareReleaseRepository: SoftwareReleaseRepository,
) {

  suspend operator fun invoke(): SyncSoftwareReleaseUseCaseResult {
    // This runs before getCurrentSyncState, so the snapshot below is taken after any change
    // reconciliation makes.
    reconcilePersistedRevisionUseCase()

    val softwareReleaseSyncState = softwareReleaseRepository.getCurrentSyncState()
    val catalogSyncCursor: Int? = softwareReleaseSyncState.catalogSyncCursor
    val installedRevision = softwareReleaseSyncState.installedRevision
    // Only the first emission is used; a flow that completes without emitting gives null, which is
    // reported as ServerError.Unknown.
    val remoteVersionResult = softwareReleasePackageRepository.getSoftwareReleaseVersion().firstOrNull()
    val latestVersion = when (remoteVersionResult) {
      is SoftwareReleaseVersionResult.Success -> remoteVersionResult.version
      is SoftwareReleaseVersionResult.ServerError.Unknown -> {
        return SyncSoftwareReleaseUseCaseResult.ServerError.Unknown
      }

      null -> return SyncSoftwareReleaseUseCaseResult.ServerError.Unknown
    }

    val cached = softwareReleasePackageRepository.getSoftwareReleasePackage()

    if (cached == null) {
      return synchronizeMissingCacheRow(catalogSyncCursor, installedRevision, latestVersion)
    }

    // A null cursor skips this block and falls through to the full sync from revision 0 further
    // down.
    if (catalogSyncCursor != null) {
      when {
        // Example: remote 7, cursor 7 and installed 5 gives NeedToUpdate(5, 7), with no repository
        // sync and no cursor write.
        latestVersion == catalogSyncCursor ->
          return classifyByInstalledRevision(installedRevision, remoteVersion = latestVersion)

        // Example: cursor 9 and remote 6. The cursor is cleared first because the forward-only
        // advance after a successful 0..6 sync would otherwise keep 9.
        latestVersion < catalogSyncCursor -> {
          clearPersistedSyncCursor()
          val syncResult = softwareReleasePackageRepository.syncSoftwareRelease(
            syncRevisionFrom = 0,
            syncRevisionTo = latestVersion,
          ).firstOrNull()
          return mapSyncSoftwareReleaseOutcome(
            installedRevision = installedRevision,
            remoteVersion = latestVersion,
            syncResult = syncResult,
            syncedToRevisionOnSuccess = latestVersion,
          )
        }

        else -> {
          // Example: cursor 4 and remote 7 syncs 4..7, and success moves the cursor to 7.
          val syncResult = softwareReleasePackageRepository.syncSoftwareRelease(
            syncRevisionFrom = catalogSyncCursor,
            syncRevisionTo = latestVersion,
          ).firstOrNull()
          return mapSyncSoftwareReleaseOutcome(
            installedRevision = installedRevision,
            remoteVersion = latestVersion,
            syncResult = syncResult,
            syncedToRevisionOnSuccess = latestVersion,
          )
        }
      }
    }

    val syncResult = softwareReleasePackageRepository.syncSoftwareRelease(
      syncRevisionFrom = 0,
      syncRevisionTo = latestVersion,
    ).firstOrNull()
    return mapSyncSoftwareReleaseOutcome(
      installedRevision = installedRevision,
      remoteVersion = latestVersion,
      syncResult = syncResult,
      syncedToRevisionOnSuccess = latestVersion,
    )
  }

  /**
   * Chooses [syncRevisionFrom] and calls [SoftwareReleasePackageRepository.syncSoftwareRelease] when the row cache has
   * no package yet after the initial server revision read: starts at the cursor when the remote version is ahead
   * of it, otherwise at 0 (clearing any persisted cursor).
   */
  private suspend fun synchronizeMissingCacheRow(
    catalogSyncCursor: Int?,
    installedRevision: Int?,
    latestVersion: Int,
  ): SyncSoftwareReleaseUseCaseResult {
    // Examples: cursor null gives 0; cursor 4 with remote 7 gives 4; cursor 7 with remote 7 gives
    // 0, because equal is not ahead and there is no package to reuse; cursor 9 with remote 6 gives
    // 0.
    val fromInclusive = if (catalogSyncCursor == null) {
      0
    } else {
      if (latestVersion > catalogSyncCursor) catalogSyncCursor else 0
    }
    // A nonzero start is always a cursor below latestVersion, so this can only trigger when
    // latestVersion is negative and the start is 0.
    if (fromInclusive > latestVersion) {
      return SyncSoftwareReleaseUseCaseResult.ServerError.Unknown
    }
    // A restart from 0 drops the old cursor so that the forward-only advance can later store the
    // lower remote version.
    if (fromInclusive == 0 && catalogSyncCursor != null) {
      clearPersistedSyncCursor()
    }
    val syncResult = softwareReleasePackageRepository.syncSoftwareRelease(
      syncRevisionFrom = fromInclusive,
      syncRevisionTo = latestVersion,
    ).firstOrNull()
    return mapSyncSoftwareReleaseOutcome(
      installedRevision = installedRevision,
      remoteVersion = latestVersion,
      syncResult = syncResult,
      syncedToRevisionOnSuccess = latestVersion,
    )
  }

  /**
   * Re-reads the live state rather than the snapshot taken in invoke and skips the write when the
   * cursor is already null.
   */
  private fun clearPersistedSyncCursor() {
    if (softwareReleaseRepository.getCurrentSyncState().catalogSyncCursor == null) {
      return
    }
    softwareReleaseRepository.updateSyncState { it.copy(catalogSyncCursor = null) }
  }

  /**
   * The comparison runs inside the update lambda, against the state it is given. Example: cursor 5
   * and toRevision 3 keeps 5; a null cursor becomes toRevision.
   */
  private fun advanceCatalogSyncCursor(toRevision: Int) {
    softwareReleaseRepository.updateSyncState { state ->
      val current = state.catalogSyncCursor
      if (current == null || current < toRevision) {
        state.copy(catalogSyncCursor = toRevision)
      } else {
        state
      }
    }
  }

  /**
   * A missing installed revision gives Success(remoteVersion). Example with installed 8: remote 8
   * gives AlreadyUpToDate(8, 8), and remote 9 gives NeedToUpdate(8, 9).
   */
  private fun classifyByInstalledRevision(
    installedRevision: Int?,
    remoteVersion: Int,
  ): SyncSoftwareReleaseUseCaseResult =
    if (installedRevision == null) {
      SyncSoftwareReleaseUseCaseResult.Success(remoteVersion)
    } else {
      if (remoteVersion <= installedRevision) {
        SyncSoftwareReleaseUseCaseResult.RevisionComparison.AlreadyUpToDate(
          localVersion = installedRevision,
          remoteVersion = remoteVersion,
        )
      } else {
        SyncSoftwareReleaseUseCaseResult.RevisionComparison.NeedToUpdate(
          localVersion = installedRevision,
          remoteVersion = remoteVersion,
        )
      }
    }

  /**
   * Every caller in this class passes latestVersion both as remoteVersion and as
   * syncedToRevisionOnSuccess.
   */
  private suspend fun mapSyncSoftwareReleaseOutcome(
    installedRevision: Int?,
    remoteVersion: Int,
    syncResult: SyncSoftwareReleaseResult?,
    syncedToRevisionOnSuccess: Int,
  ): SyncSoftwareReleaseUseCaseResult {
    when (syncResult) {
      is SyncSoftwareReleaseResult.Success ->
        return run {
          // A reported Success that still leaves no cached package becomes ServerError.Unknown,
          // and the cursor is not advanced.
          softwareReleasePackageRepository.getSoftwareReleasePackage()
            ?: return SyncSoftwareReleaseUseCaseResult.ServerError.Unknown
          advanceCatalogSyncCursor(syncedToRevisionOnSuccess)
          classifyByInstalledRevision(
            installedRevision = installedRevision,
            remoteVersion = remoteVersion,
          )
        }

      is SyncSoftwareReleaseResult.AlreadyUpToDate ->
        return run {
          // Unlike the Success branch, the cursor advances here before any package check, so it
          // moves even when no package is cached.
          advanceCatalogSyncCursor(syncedToRevisionOnSuccess)
          // With no installed revision, the cached package decides the outcome: none gives
          // AlreadyUpToDateNoLocalMetadata, and one gives Success(remoteVersion) through
          // classifyByInstalledRevision.
          if (installedRevision == null) {
            val pkg = softwareReleasePackageRepository.getSoftwareReleasePackage()
            if (pkg == null) {
              SyncSoftwareReleaseUseCaseResult.AlreadyUpToDateNoLocalMetadata(remoteVersion)
            } else {
              classifyByInstalledRevision(
                installedRevision = installedRevision,
                remoteVersion = remoteVersion,
              )
            }
          } else {
            classifyByInstalledRevision(
              installedRevision = installedRevision,
              remoteVersion = remoteVersion,
            )
          }
        }

      is SyncSoftwareReleaseResult.ServerError.Unknown ->
        return SyncSoftwareReleaseUseCaseResult.ServerError.Unknown

      // This is the case where the sync flow completes without emitting; it is treated like a
      // server error, and the cursor is not changed.
      null ->
        return SyncSoftwareReleaseUseCaseResult.ServerError.Unknown
    }
  }
}
