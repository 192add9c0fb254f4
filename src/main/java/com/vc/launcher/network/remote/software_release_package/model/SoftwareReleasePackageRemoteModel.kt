/*
 * Release package as the server sends it, with no expected artifact size.
 */
package com.vc.launcher.network.remote.software_release_package.model

import kotlinx.serialization.Serializable

@Serializable
data class SoftwareReleasePackageRemoteModel(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val digest: String,
    val syncRevision: Int,
)
