// Stand-in for Google Play services' advertising-id client: it answers as a device without Google Play
// services does, so every lookup fails and no id is handed out.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services are not available on this device");
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
