/*
 * Represents one event type row used to filter lineup lists. LOADER declares id, name and colour
 * columns, but loadModel copies only the id and the name; ModelQueries.getEventTypeColor reads the
 * colour separately. Through FilterableType, getId and getName let the type act as a filter entry.
 */
package com.bridania.master.model;

import android.database.Cursor;

import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelLoader;

/**
 * An event type from the package's EventTypes section; its colour is a "#rrggbb" string.
 */
public class EventType extends Model implements FilterableType {

    public static final String KEY_TABLE_NAME = "EventTypes";
    public static final String KEY_EVENT_TYPE_ID = "EventTypeId";
    public static final String KEY_EVENT_TYPE_NAME = "EventTypeName";
    public static final String KEY_EVENT_TYPE_COLOR = "EventTypeColor";

    public static final ModelLoader LOADER = new TableLoader(KEY_TABLE_NAME, ModelType.EVENT_TYPE,
            KEY_EVENT_TYPE_ID + " INTEGER", KEY_EVENT_TYPE_NAME + " TEXT", KEY_EVENT_TYPE_COLOR + " TEXT") {
        @Override
        public Model loadModel(Cursor cursor) {
            EventType type = new EventType();
            type.eventTypeId = readLong(cursor, KEY_EVENT_TYPE_ID);
            type.name = readString(cursor, KEY_EVENT_TYPE_NAME);
            return type;
        }
    };

    private long eventTypeId;
    private String name;

    /**
     * Serves both as the Model id and as FilterableType.getId.
     */
    @Override
    public long getId() {
        return eventTypeId;
    }

    @Override
    public ModelType getModelType() {
        return ModelType.EVENT_TYPE;
    }

    @Override
    public String getName() {
        return name;
    }
}
