package com.raizlabs.android.dbflow.config;

/**
 * Stand-in for DBFlow's manager, which is not served. The app declares no DBFlow database, so
 * init only keeps the configuration; there is nothing to open.
 */
public class FlowManager {

    private static FlowConfig config;

    private FlowManager() {
    }

    public static void init(FlowConfig flowConfig) {
        config = flowConfig;
    }
}
