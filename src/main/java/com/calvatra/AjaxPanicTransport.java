/*
 * Abstracts the single call that presses panic for a session, optionally flagged as a manual test.
 */
package com.calvatra;

interface AjaxPanicTransport {
    PanicResult pressPanic(AjaxSession session, LocationFix location, boolean manualTest);
}
