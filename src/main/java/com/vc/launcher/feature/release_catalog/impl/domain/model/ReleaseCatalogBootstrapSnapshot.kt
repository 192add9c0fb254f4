package com.vc.launcher.feature.release_catalog.impl.domain.model

/** Сохранённое состояние каталога релизов для стартового чтения. */
internal data class ReleaseCatalogBootstrapSnapshot(
    val installedRevision: Int?,
    val lastUpdateCheckEpochMs: Long?,
)
