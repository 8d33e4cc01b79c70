/*
 * Holds the events that a list shows, built either by looking up ids through ModelCore or from a
 * list that is already made.
 */
package com.bridania.master.lineup.event;

import com.bridania.master.database.Database;
import com.bridania.master.model.Event;
import com.bridania.master.modelcore.Model;
import com.bridania.master.modelcore.ModelCore;
import com.bridania.master.modelcore.dataset.DataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Events to list, in order.
 */
public class EventsDataSet implements DataSet {

    public List<Event> eventList = new ArrayList<>();

    /**
     * The events of the ids, in their order; ids without an event are left out.
     */
    public static EventsDataSet makeWithEventIds(List<Long> ids, Database db) {
        // Lookups that throw are printed and skipped, so the set can be shorter than the ids, but
        // it keeps their order.
        EventsDataSet dataSet = new EventsDataSet();
        for (Long id : ids) {
            try {
                Event event = (Event) ModelCore.getCore().requestModel(Model.ModelType.EVENT, id);
                if (event != null) {
                    dataSet.eventList.add(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataSet;
    }

    public static EventsDataSet makeWithEvents(List<Event> events, Database db) {
        EventsDataSet dataSet = new EventsDataSet();
        // The given list is stored as it is, not copied, so later changes to it show in the set.
        dataSet.eventList = events;
        return dataSet;
    }
}
