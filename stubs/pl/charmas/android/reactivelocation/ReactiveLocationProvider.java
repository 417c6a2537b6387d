/*
 * Stand-in for the ReactiveLocation library, which no registry serves: only the member the payment
 * library calls, written on Android's LocationManager.
 */
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.Callable;

import rx.Observable;

public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    /**
     * Emits the newest last known location of the enabled providers, or null when none has one.
     * A refusal, such as a missing location permission, arrives as an error.
     */
    public Observable<Location> getLastKnownLocation() {
        return Observable.fromCallable(new Callable<Location>() {
            @Override
            public Location call() {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location newest = null;
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
                // With no location this stub emits null, unlike ReactiveLocation, which completes
                // without emitting; it reads LocationManager rather than the fused provider.
                return newest;
            }
        });
    }
}
