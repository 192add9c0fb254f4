/*
 * Phases of an update check, held in ReleaseCatalogState.status.
 */
package com.vc.launcher.feature.release_catalog.api.model

enum class ReleaseCatalogStatus {
    Idle,
    Checking,
    UpToDate,
    UpdateAvailable,
    Error,
}
