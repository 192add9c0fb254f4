/*
 * Backs the package repository with Ktor and a JSON file. Each call sends its GET when the suspend
 * function runs; the returned flow only maps that finished response through the Extensions
 * mappers, once per collection. A successful sync writes the package to packageStore, which
 * getSoftwareReleasePackage reads back.
 */
package com.vc.launcher.feature.release_catalog.impl.data.impl

import com.skydoves.sandwich.ktor.getApiResponse
import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import com.vc.launcher.feature.release_catalog.impl.data.utils.handleSoftwareReleaseVersionResult
import com.vc.launcher.feature.release_catalog.impl.data.utils.handleSyncSoftwareReleaseResult
import com.vc.launcher.feature.release_catalog.impl.data.utils.toDomain
import com.vc.launcher.feature.release_catalog.impl.domain.repository.SoftwareReleasePackageRepository
import com.vc.launcher.feature.release_catalog.impl.domain.result.SoftwareReleaseVersionResult
import com.vc.launcher.feature.release_catalog.impl.domain.result.SyncSoftwareReleaseResult
import com.vc.launcher.logic.model.SoftwareReleasePackage
import com.vc.launcher.network.remote.software_release_package.model.SoftwareReleasePackageRemoteModel
import com.vc.launcher.network.remote.sync.model.RevisionRemoteModel
import com.vc.launcher.storage.JsonFileStore
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Asks the release-catalog server (relative to the client's base URL) and keeps the synced package in [packageStore]. */
internal class SoftwareReleasePackageRepositoryImpl(
    private val httpClient: HttpClient,
    private val json: Json,
    private val packageStore: JsonFileStore<SoftwareReleasePackageLocalModel>,
) : SoftwareReleasePackageRepository {

    /**
     * Fetches the catalog's current revision; every HTTP error status and every non-cancellation
     * exception becomes ServerError.Unknown.
     */
    override suspend fun getSoftwareReleaseVersion(): Flow<SoftwareReleaseVersionResult> =
        httpClient.getApiResponse<RevisionRemoteModel>("sync/revision")
            .handleSoftwareReleaseVersionResult(json)

    /**
     * A 204 answer maps to AlreadyUpToDate and leaves the file untouched; a success overwrites the
     * file before Success is emitted.
     */
    override suspend fun syncSoftwareRelease(
        syncRevisionFrom: Int,
        syncRevisionTo: Int,
    ): Flow<SyncSoftwareReleaseResult> =
        httpClient.getApiResponse<SoftwareReleasePackageRemoteModel>("software-release-package") {
            // With the catalog at revision 4, the tests see (4, 4) answered with no content, (0,
            // 5) with an error and (0, 4) with the package.
            parameter("syncRevisionFrom", syncRevisionFrom)
            parameter("syncRevisionTo", syncRevisionTo)
        }.handleSyncSoftwareReleaseResult(json) { packageStore.write(it) }

    /**
     * Null until a sync has written the file; a file that is not valid JSON makes decodeFromString
     * throw.
     */
    override suspend fun getSoftwareReleasePackage(): SoftwareReleasePackage? =
        withContext(Dispatchers.IO) { packageStore.read()?.toDomain() }
}
