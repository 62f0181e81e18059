// Stand-in for Google Play services' cloud messaging, which no registry here serves: register
// answers a registration id made from the sender id, and nothing is sent or received.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) throw new IOException("no sender id");
        String registrationId = senderIds[0] + ":" + UUID.randomUUID();
        Log.i("GCM", "registered " + registrationId);
        return registrationId;
    }
}
