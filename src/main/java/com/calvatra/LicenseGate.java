/*
 * Single yes/no check on whether alarms are currently permitted.
 */
package com.calvatra;

interface LicenseGate {
    boolean allowsAlarm();
}
