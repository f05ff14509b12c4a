/*
 * Returns the freshest cached location from any enabled provider, or null, without requesting a
 * new fix.
 */
package com.calvatra;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

final class LocationProvider {
    private final Context context;

    LocationProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    LocationFix bestEffortFix() {
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either coarse or fine permission is enough; with neither, no provider is queried.
        if (!fine && !coarse) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers; the fix with the latest getTime wins,
        // so a newer coarse fix beats an older precise one.
        for (String provider : manager.getProviders(true)) {
            Location candidate = manager.getLastKnownLocation(provider);
            if (candidate != null && (best == null || candidate.getTime() > best.getTime())) {
                best = candidate;
            }
        }
        // Also null when no provider has a cached fix.
        if (best == null) {
            return null;
        }
        return new LocationFix(best.getLatitude(), best.getLongitude(),
                best.getAccuracy(), best.getTime());
    }
}
