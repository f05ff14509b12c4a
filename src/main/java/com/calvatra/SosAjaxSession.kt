/*
 * Holds the email, token, user ID and device ID of one Ajax login.
 */
package com.calvatra

data class SosAjaxSession(
    val email: String,
    val token: String,
    val userHexId: String,
    val deviceId: String,
)
