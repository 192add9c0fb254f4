// Stand-in for the Sandwich library's Ktor integration (com.github.skydoves:sandwich-ktor), which
// the registry does not serve: only the members this module calls.
package com.skydoves.sandwich.ktor

import com.skydoves.sandwich.ApiResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/** GETs [urlString] and turns the outcome into an [ApiResponse]; an exception is caught, not thrown. */
suspend inline fun <reified T> HttpClient.getApiResponse(
    urlString: String,
    block: HttpRequestBuilder.() -> Unit = {},
): ApiResponse<T> = try {
    val response = get(urlString, block)
    if (response.status.isSuccess() && response.status != HttpStatusCode.NoContent) {
        ApiResponse.Success(response.body<T>())
    } else {
        ApiResponse.Failure.Error(response)
    }
} catch (e: Exception) {
    ApiResponse.Failure.Exception(e)
}

suspend fun ApiResponse.Failure.Error.bodyString(): String = response.bodyAsText()
