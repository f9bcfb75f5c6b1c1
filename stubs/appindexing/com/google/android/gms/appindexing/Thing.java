/* Stand-in for Google Play services' app indexing (not served here): the page that an Action names. */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {
    public String name;
    public Uri url;

    public static class Builder {
        private final Thing thing = new Thing();

        public Builder setName(String name) {
            thing.name = name;
            return this;
        }

        public Builder setUrl(Uri url) {
            thing.url = url;
            return this;
        }

        public Thing build() {
            return thing;
        }
    }
}
