/*
 * Stand-in for Android's HTTP stack under Robolectric, where URL connections are the JDK's: the
 * Facebook SDK asks every Graph connection for chunked streaming, which Android's stack ignores on
 * a GET and the JDK's refuses. This opens the connection as the SDK does, less that call.
 */
package com.garteren.fbvideodownloads;

import com.facebook.GraphRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GraphRequest.class)
public class ShadowGraphRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
