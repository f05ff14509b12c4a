/*
 * Contract for sending one alarm request with a session and location.
 */
package com.calvatra;

interface AlarmSender {
    PanicResult send(AlarmRequest request, AjaxSession session, LocationFix location);
}
