/*
 * Turns Sandwich ApiResponse values from release catalog network calls into cold flows of domain
 * results. On success a result is built from the body; an HTTP error body or a thrown exception is
 * logged under the "Network" tag and becomes ServerError.Unknown. The flow bodies run on
 * Dispatchers.IO through flowOn. Nothing runs until a collector subscribes, and each new
 * collection repeats the work on the same response.
 */
package com.vc.launcher.feature.release_catalog.impl.data.utils

import com.skydoves.sandwich.ApiResponse
import com.skydoves.sandwich.ktor.bodyString
import com.vc.launcher.coroutines.rethrowIfCancellation
import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import com.vc.launcher.feature.release_catalog.impl.domain.result.SoftwareReleaseVersionResult
import com.vc.launcher.feature.release_catalog.impl.domain.result.SyncSoftwareReleaseResult
import com.vc.launcher.logging.LauncherLogger
import com.vc.launcher.network.remote.software_release_package.model.SoftwareReleasePackageRemoteModel
import com.vc.launcher.network.remote.sync.model.RevisionRemoteModel
import com.vc.launcher.network.utils.decodeErrorResponse
import com.vc.launcher.network.utils.isAppUpdateInfoNoContentResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json

/**
 * Only the revision field of a successful body is passed on; the rest of RevisionRemoteModel is
 * dropped.
 */
internal fun ApiResponse<RevisionRemoteModel>.handleSoftwareReleaseVersionResult(json: Json): Flow<SoftwareReleaseVersionResult> = flow<SoftwareReleaseVersionResult> {
    when (val apiResponse = this@handleSoftwareReleaseVersionResult) {
        is ApiResponse.Success -> {
            emit(
                SoftwareReleaseVersionResult.Success(
                    apiResponse.data.revision,
                ),
            )
        }
        is ApiResponse.Failure.Error -> {
            // The error body is decoded only so its message can be logged; callers get
            // ServerError.Unknown whatever the status or payload.
            val errorResponse = with(apiResponse) { decodeErrorResponse(json, bodyString()) }
            LauncherLogger.w("Network") { "HTTP error response: ${errorResponse.message}" }
            emit(SoftwareReleaseVersionResult.ServerError.Unknown)
        }
        is ApiResponse.Failure.Exception -> {
            val throwable = apiResponse.throwable
            // Called before the log and emit, so if it rethrows, the flow ends with that exception
            // instead of emitting a ServerError result.
            throwable.rethrowIfCancellation()
            LauncherLogger.w("Network", throwable) { "HTTP request failed" }

            emit(SoftwareReleaseVersionResult.ServerError.Unknown)
        }
    }
}.flowOn(Dispatchers.IO)

internal fun ApiResponse<SoftwareReleasePackageRemoteModel>.handleSyncSoftwareReleaseResult(
    json: Json,
    onSuccess: suspend (SoftwareReleasePackageLocalModel) -> Unit,
): Flow<SyncSoftwareReleaseResult> = if (isAppUpdateInfoNoContentResponse()) {
    // The no-content check runs when this function is called, not on collection, and this branch
    // emits AlreadyUpToDate without invoking onSuccess.
    flowOf(SyncSoftwareReleaseResult.AlreadyUpToDate)
} else {
    flow<SyncSoftwareReleaseResult> {
        when (val apiResponse = this@handleSyncSoftwareReleaseResult) {
            is ApiResponse.Success -> {
                // onSuccess is awaited before Success is emitted, so collectors see Success only
                // after the converted package has been handled; if onSuccess throws, the flow
                // fails without emitting.
                onSuccess(apiResponse.data.toLocalModel())
                emit(SyncSoftwareReleaseResult.Success)
            }
            is ApiResponse.Failure.Error -> {
                val errorResponse = with(apiResponse) { decodeErrorResponse(json, bodyString()) }
                LauncherLogger.w("Network") { "HTTP error response: ${errorResponse.message}" }
                emit(SyncSoftwareReleaseResult.ServerError.Unknown)
            }
            is ApiResponse.Failure.Exception -> {
                val throwable = apiResponse.throwable
                throwable.rethrowIfCancellation()
                LauncherLogger.w("Network", throwable) { "HTTP request failed" }

                emit(SyncSoftwareReleaseResult.ServerError.Unknown)
            }
        }
    }.flowOn(Dispatchers.IO)
}
