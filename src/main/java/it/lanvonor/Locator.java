/*
 * Finds the device's country code and writes it into the COUNTRY parameter of CYUserInformation.
 * getLocation picks the best enabled provider and, if either location permission is held,
 * reverse-geocodes the last known fix. Without a cached fix it registers this object for network
 * updates, and onLocationChanged then does the same geocoding for each update. One shared instance
 * keeps the Context, the LocationManager and the updates thread between calls.
 */
package it.lanvonor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;

import java.io.IOException;
import java.util.List;

public class Locator implements LocationListener {

    private static Locator sInstance = null;

    private LocationManager locationManager;
    private String provider;

    private Context mContext;

    // Location updates arrive here, off the main thread, since geocoding can block on network I/O.
    private HandlerThread mUpdatesThread;

    private Locator(Context context)
    {
        mContext = context;
    }

    /**
     * The first Context passed in is kept for the life of the process, and later arguments are not
     * used.
     */
    public static Locator getInstance(Context context) {
        if (sInstance==null)
            sInstance = new Locator(context);

        return sInstance;
    }

    public void getLocation() {


        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            // With enabledOnly set to true this can return null if no provider is enabled.
            // getLastKnownLocation then throws IllegalArgumentException, which is caught at the
            // end.
            provider = locationManager.getBestProvider(criteria, true);

            // Either permission is enough here. Updates below always use NETWORK_PROVIDER, even
            // when the best provider chosen above is a different one.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                Location location = locationManager.getLastKnownLocation(provider);

                // With no cached fix, network updates are requested every 60 s or 1000 m. They are
                // never removed in this class, so each update overwrites COUNTRY. They arrive on
                // mUpdatesThread, since this may run on a thread that has no looper.
                if (location != null)
                {
                    Geocoder geocoder = new Geocoder(mContext);

                    try {
                        // Asks for at most one address. A failed lookup or an empty list leaves
                        // COUNTRY unchanged.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                        if (addresses != null && addresses.size() > 0) {
                            Address adr = addresses.get(0);
                            CYUserInformation.getInstance(mContext).setParam(CYUserInformation.Params.COUNTRY, adr.getCountryCode());
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // The thread is created once and reused, so repeated calls with no fix start
                    // no further threads.
                    if (mUpdatesThread == null) {
                        mUpdatesThread = new HandlerThread("Locator");
                        mUpdatesThread.start();
                    }
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 1000, 1000, this, mUpdatesThread.getLooper());
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on mUpdatesThread's looper, so the blocking geocoder call does not hold the main
     * thread. Like getLocation, it uses only the first address and leaves COUNTRY as it was when
     * the lookup fails.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null)
        {
            CYUserInformation cyUserInformation = CYUserInformation.getInstance(mContext);

            Geocoder geocoder = new Geocoder(mContext);

            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    Address adr = addresses.get(0);
                    cyUserInformation.setParam(CYUserInformation.Params.COUNTRY, adr.getCountryCode());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Provider status and enable or disable events are ignored. Only new fixes matter here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
