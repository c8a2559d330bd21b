package com.evrarex.ui;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The app's launcher. Capacitor's bridge hosts the web layer; AppConfigPlugin is registered with it.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the bridge that onStart builds creates and loads it.
        registerPlugin(AppConfigPlugin.class);
        super.onCreate(savedInstanceState);
    }

    // The back key goes to the web layer as `backButton`; the web layer decides what it does.
    @Override
    public void onBackPressed() {
        ((AppConfigPlugin) getBridge().getPlugin("AppConfigPlugin").getInstance()).fireBackButtonEvent();
    }
}
