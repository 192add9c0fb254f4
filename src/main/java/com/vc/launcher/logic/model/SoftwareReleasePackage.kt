/*
 * Domain form of a synced release package, mapped from the stored model.
 */
package com.vc.launcher.logic.model

data class SoftwareReleasePackage(
    val expectedArtifactSizeBytes: Long,
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val digest: String,
    val syncRevision: Int,
)
