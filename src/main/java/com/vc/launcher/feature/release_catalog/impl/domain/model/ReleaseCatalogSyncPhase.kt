/*
 * Serves as the syncPhase of ReleaseCatalogSnapshot, describing the sync progress.
 */
package com.vc.launcher.feature.release_catalog.impl.domain.model

/** Фаза синхронизации каталога релизов. */
internal enum class ReleaseCatalogSyncPhase {
    Idle,
    Checking,
    Error,
    UpToDate,
    UpdateAvailable,
}
