package com.vc.launcher.network.utils

import com.skydoves.sandwich.ApiResponse
import com.vc.launcher.network.model.ErrorResponse
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.Json

/** Decodes an error body; a body that is not an [ErrorResponse] becomes its message. */
fun decodeErrorResponse(json: Json, body: String): ErrorResponse =
    runCatching { json.decodeFromString<ErrorResponse>(body) }
        .getOrElse { ErrorResponse(body.ifBlank { "Empty error body" }) }

/** True when the server answered 204 No Content: there is nothing new. */
fun ApiResponse<*>.isAppUpdateInfoNoContentResponse(): Boolean =
    this is ApiResponse.Failure.Error && response.status == HttpStatusCode.NoContent
