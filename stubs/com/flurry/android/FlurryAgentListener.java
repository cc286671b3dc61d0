// Stand-in for the analytics SDK's listener interface (FlurryAgentListener): told when a session
// starts.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
