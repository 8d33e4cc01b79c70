package com.bridania.master.map.pro.parking;

import com.bridania.master.map.pro.ProRootMapFragment;

/**
 * The parking map tab; shown as a plain image map (see ProRootMapFragment).
 */
public class ProParkingMapFragment extends ProRootMapFragment {

    /**
     * Public no-argument constructor, so the framework can recreate this fragment.
     */
    public ProParkingMapFragment() {
    }
}
