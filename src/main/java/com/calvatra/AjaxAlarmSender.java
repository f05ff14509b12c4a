/*
 * Adapts the AlarmSender contract to an AjaxPanicTransport, forwarding each alarm request as one
 * panic press.
 */
package com.calvatra;

final class AjaxAlarmSender implements AlarmSender {
    private final AjaxPanicTransport ajaxClient;

    AjaxAlarmSender(AjaxPanicTransport ajaxClient) {
        this.ajaxClient = ajaxClient;
    }

    @Override
    public PanicResult send(AlarmRequest request, AjaxSession session, LocationFix location) {
        // Only MANUAL_TEST requests set the manualTest flag; every other source passes false.
        return ajaxClient.pressPanic(session, location, request.source == AlarmSource.MANUAL_TEST);
    }
}
