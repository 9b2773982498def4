/*
 * Hosts the Flutter UI and passes launcher requests to it over the "kdd/launcher" channel. On
 * first launch the UI pulls the request by calling "intentParams". A later intent reaches
 * onNewIntent, which pushes the parameters through "openRequested" and then removes the extras, so
 * a later pull does not return the same request again.
 */
package com.example.kdd_android_clean;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import unnamed.ActivityHelper;
import unnamed.AppBridge;
import unnamed.ChannelBridge;
import unnamed.HostActivity;
import unnamed.PlatformBridge;

public final class MainActivity extends HostActivity {
    public static final int NONE = 0;
    public PlatformBridge platformBridge;
    public AppBridge appBridge;
    public ActivityHelper activityHelper;
    public ChannelBridge channel;

    /** The Flutter UI reads the launch request over the channel that onNewIntent also uses. */
    @Override protected void configureChannels() {
        channel = new ChannelBridge("kdd/launcher");
        // Only "intentParams" is answered; every other method name gets null.
        channel.setHandler((method, arguments) -> method.equals("intentParams") ? intentParams() : null);
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The new intent must be set first, because intentParams reads from getIntent().
        setIntent(intent);

        ChannelBridge channel = this.channel;
        // The channel is null until configureChannels has run, and the push is skipped then.
        if (channel != null) {
            channel.invoke("openRequested", intentParams(), null);
        }

        // Removed only after the push, which has already copied the values into the map.
        getIntent().removeExtra("kdd_token");
        getIntent().removeExtra("kdd_section");
    }

    /**
     * Always returns the keys "token" and "section" in that order, with null for a missing extra.
     */
    public final Map intentParams() {
        Pair[] pairs = new Pair[2];
        pairs[0] = new Pair("token", getIntent().getStringExtra("kdd_token"));
        pairs[1] = new Pair("section", getIntent().getStringExtra("kdd_section"));

        Map params = new LinkedHashMap<>(MapsKt.mapCapacity(pairs.length));
        for (int i = 0; i < pairs.length; i++) {
            Pair pair = pairs[i];
            params.put(pair.getFirst(), pair.getSecond());
        }
        return params;
    }
}
