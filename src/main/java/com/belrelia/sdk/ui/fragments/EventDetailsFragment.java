/*
 * Header fragment that shows an event's name, venue and formatted start time. Data set through
 * setEventData is kept in fields so it works whether the view exists yet or not.
 */
package com.belrelia.sdk.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrelia.sdk.ui.R;

import java.text.DateFormat;
import java.util.Date;

/** The header of a marketplace screen: the event's name, venue and start. */
public class EventDetailsFragment extends Fragment {

    private String name;
    private String venueName;
    /**
     * Start time stored as already formatted text, so showEventData only copies strings into
     * views.
     */
    private String start;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.belrelia_event_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Shows any data that setEventData stored before the view existed.
        showEventData();
    }

    /** The start is shown with the zone's abbreviation after it. */
    public void setEventData(String name, String venueName, Date start, String timeZoneAbbr, boolean flag) {
        this.name = name;
        this.venueName = venueName;
        // Null start gives an empty string; otherwise it is the locale's medium date and short
        // time, a space, then the zone abbreviation, which is added as given.
        this.start = start == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start) + " " + timeZoneAbbr;
        // Updates the views at once if they exist; otherwise onViewCreated shows the stored values
        // later.
        showEventData();
    }

    private void showEventData() {
        View view = getView();
        // Before onCreateView or after the view is destroyed there is nothing to update, so the
        // values just wait in the fields.
        if (view != null) {
            ((TextView) view.findViewById(R.id.belrelia_event_name)).setText(name);
            ((TextView) view.findViewById(R.id.belrelia_venue_name)).setText(venueName);
            ((TextView) view.findViewById(R.id.belrelia_event_start)).setText(start);
        }
    }
}
