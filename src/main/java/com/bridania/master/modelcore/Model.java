package com.bridania.master.modelcore;

/**
 * A row of the app database as an object, loaded through the ModelLoader of its type.
 */
public abstract class Model {

    /**
     * A type plus an id keys the ModelCore cache, as in "STAGE:7". requestModel finds the loader
     * by type.
     */
    public enum ModelType {
        ARTIST,
        EVENT,
        EVENT_TYPE,
        FAQ,
        FEED,
        MAP_CONFIGURATION,
        MAP_PIN_ADDRESS,
        NEWS,
        POI,
        PUSH_TAG,
        SPONSORS,
        STAGE,
        STAGE_ADDRESS,
    }

    public abstract long getId();

    public abstract ModelType getModelType();
}
