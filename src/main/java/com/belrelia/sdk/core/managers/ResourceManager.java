package com.belrelia.sdk.core.managers;

import com.google.gson.Gson;

/** Holds the one Gson that parses the answers and stores the user. */
public class ResourceManager {

    private static final ResourceManager instance = new ResourceManager();

    /**
     * Shared by all callers; Gson instances are thread-safe, so one is enough.
     */
    private final Gson gson = new Gson();

    public static ResourceManager getInstance() {
        return instance;
    }

    public Gson getGsonInstance() {
        return gson;
    }
}
