package com.bridania.master.map.pro.path;

import com.bridania.master.map.pro.ProRootMapFragment;

/**
 * The path map tab; shown as a plain image map (see ProRootMapFragment).
 */
public class ProPathMapFragment extends ProRootMapFragment {

    /**
     * Public no-argument constructor, so the framework can recreate this fragment.
     */
    public ProPathMapFragment() {
    }
}
