package com.vc.launcher.ui.text

/** Text to show to the user. */
data class UiText(val value: String)

fun unexpectedErrorUiText(): UiText = UiText("Something went wrong. Please try again.")
