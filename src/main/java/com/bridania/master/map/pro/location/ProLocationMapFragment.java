package com.bridania.master.map.pro.location;

import com.bridania.master.map.pro.ProRootMapFragment;

/**
 * The location map tab; shown as a plain image map (see ProRootMapFragment).
 */
public class ProLocationMapFragment extends ProRootMapFragment {

    /**
     * Public no-argument constructor, so the framework can recreate this fragment.
     */
    public ProLocationMapFragment() {
    }
}
