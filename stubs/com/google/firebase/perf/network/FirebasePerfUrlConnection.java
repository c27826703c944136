// Stand-in for Firebase Performance Monitoring's URL-connection instrumentation: it records nothing and
// hands back the connection it is given.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static Object instrument(URLConnection connection) {
        return connection;
    }
}
