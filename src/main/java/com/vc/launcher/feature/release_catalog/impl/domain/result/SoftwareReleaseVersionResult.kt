/*
 * Result emitted by getSoftwareReleaseVersion: an integer version on success, otherwise an unknown
 * server error.
 */
package com.vc.launcher.feature.release_catalog.impl.domain.result

internal sealed interface SoftwareReleaseVersionResult {
    data class Success(val version: Int) : SoftwareReleaseVersionResult

    sealed interface ServerError : SoftwareReleaseVersionResult {
        data object Unknown : ServerError
    }
}
