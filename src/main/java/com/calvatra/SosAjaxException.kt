/*
 * Signals a failed Ajax call, with a flag saying whether retrying is allowed.
 */
package com.calvatra

class SosAjaxException(val retrySafe: Boolean = false) : RuntimeException()
