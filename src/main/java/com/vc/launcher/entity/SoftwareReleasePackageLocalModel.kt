package com.vc.launcher.entity

import kotlinx.serialization.Serializable

/** The release package as stored on the device. */
@Serializable
data class SoftwareReleasePackageLocalModel(
    val expectedArtifactSizeBytes: Long = 0L,
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val digest: String,
    val syncRevision: Int,
)
