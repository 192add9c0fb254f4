package com.vc.launcher.feature.release_catalog.impl.domain.model

/** Срез состояния каталога релизов. */
internal data class ReleaseCatalogSnapshot(
    val syncPhase: ReleaseCatalogSyncPhase,
    val installedRevision: Int?,
    val remoteRevision: Int?,
    val installedPackageVersion: String?,
    val lastUpdateCheckEpochMs: Long?,
)
