package com.calvatra

/**
 * A space as the gateway lists it; SosAjaxClient turns it into an AjaxSpace.
 */
data class SosAjaxSpace(
    val id: String,
    val name: String,
)
