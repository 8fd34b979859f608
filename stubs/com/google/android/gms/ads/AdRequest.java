// Stand-in for the ads SDK's AdRequest (no registry here serves the SDK, and no ad service is
// reached): only the members the app calls.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
