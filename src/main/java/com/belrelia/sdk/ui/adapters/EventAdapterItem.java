package com.belrelia.sdk.ui.adapters;

/** One entry of the my-events list: its view type and what it shows. */
public class EventAdapterItem {

    private final int type;
    /**
     * Untyped; the reader casts it to whatever the type value implies.
     */
    private final Object content;

    public EventAdapterItem(int type, Object content) {
        this.type = type;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }
}
