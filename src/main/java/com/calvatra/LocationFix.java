/*
 * Immutable snapshot of one location: coordinates, accuracy in meters and fix time in epoch
 * milliseconds.
 */
package com.calvatra;

final class LocationFix {
    final double latitude;
    final double longitude;
    final float accuracyMeters;
    final long timestampMillis;

    LocationFix(double latitude, double longitude, float accuracyMeters, long timestampMillis) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracyMeters = accuracyMeters;
        this.timestampMillis = timestampMillis;
    }
}
