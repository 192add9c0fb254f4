/*
 * Maps release package records between layers: a stored local model becomes the domain package,
 * and a remote model becomes a local model for storage.
 */
package com.vc.launcher.feature.release_catalog.impl.data.utils

import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import com.vc.launcher.logic.model.SoftwareReleasePackage
import com.vc.launcher.network.remote.software_release_package.model.SoftwareReleasePackageRemoteModel

/**
 * Copies all six fields by name, including the expected artifact size.
 */
internal fun SoftwareReleasePackageLocalModel.toDomain() = SoftwareReleasePackage(
    expectedArtifactSizeBytes = expectedArtifactSizeBytes,
    version = version,
    versionCode = versionCode,
    downloadUrl = downloadUrl,
    digest = digest,
    syncRevision = syncRevision,
)

/**
 * Copies version, version code, URL, digest and sync revision by name.
 */
internal fun SoftwareReleasePackageRemoteModel.toLocalModel() = SoftwareReleasePackageLocalModel(
    version = version,
    versionCode = versionCode,
    downloadUrl = downloadUrl,
    digest = digest,
    syncRevision = syncRevision,
)
