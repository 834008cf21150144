package it.lanvonor;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Test geocoder: north of latitude 30 is Italy, south of it Cuba. It keeps the thread it last ran on.
 */
@Implements(Geocoder.class)
public class CountryGeocoder {

    static volatile Thread caller;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        caller = Thread.currentThread();
        Address address = new Address(Locale.ENGLISH);
        address.setCountryCode(latitude > 30 ? "IT" : "CU");
        return Collections.singletonList(address);
    }
}
