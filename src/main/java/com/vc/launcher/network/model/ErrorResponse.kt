package com.vc.launcher.network.model

import kotlinx.serialization.Serializable

/** The body of an HTTP error answer. */
@Serializable
data class ErrorResponse(
    val message: String,
    val errors: List<String> = emptyList(),
    val stackTrace: String? = null,
)
