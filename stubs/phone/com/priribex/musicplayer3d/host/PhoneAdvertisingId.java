/*
 * Stand-in for the advertising id that Google Play services serves on a phone
 * (AdvertisingIdClient.getAdvertisingIdInfo), used by the start and by tests: under Robolectric
 * there is no Play services app, so the library throws GooglePlayServicesNotAvailableException.
 * Here the phone has one random id (a UUID, kept for the process) and limit-ad-tracking off.
 * Registered in robolectric.properties (shadows=..., instrumentedPackages=...).
 */
package com.priribex.musicplayer3d.host;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(value = AdvertisingIdClient.class, isInAndroidSdk = false)
public class PhoneAdvertisingId {
    private static final String ID = UUID.randomUUID().toString();

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdClient.Info(ID, false);
    }
}
