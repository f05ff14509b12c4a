/*
 * Signals that login needs a TOTP code and carries its request ID.
 */
package com.calvatra

class TotpRequiredException(val requestId: String) : RuntimeException()
