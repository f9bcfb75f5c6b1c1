/*
 * Stand-in for Google Play services' app indexing (not served here, and on a phone it talks to Play
 * services): it keeps the action that is being viewed, with no service behind it.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndex {
    public static final String API = "AppIndex.API";
    public static final AppIndex AppIndexApi = new AppIndex();
    public Action viewing;

    public void start(GoogleApiClient client, Action action) {
        if (client.connected) viewing = action;
    }

    public void end(GoogleApiClient client, Action action) {
        viewing = null;
    }
}
