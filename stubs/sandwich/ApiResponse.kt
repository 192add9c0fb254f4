// Stand-in for the Sandwich library (com.github.skydoves:sandwich), which the registry does not
// serve: only the members this module calls.
package com.skydoves.sandwich

import io.ktor.client.statement.HttpResponse

/** The outcome of one HTTP call: its data, the HTTP response it could not take data from, or an exception. */
sealed interface ApiResponse<out T> {
    data class Success<T>(val data: T) : ApiResponse<T>

    sealed interface Failure : ApiResponse<Nothing> {
        /** A response with a status that is not 2xx, or with no content (204). */
        class Error(val response: HttpResponse) : Failure

        class Exception(val throwable: Throwable) : Failure
    }
}
