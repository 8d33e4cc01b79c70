package com.bridania.master.map.pro.fest;

import com.bridania.master.map.pro.ProRootMapFragment;

/**
 * The fest map tab; shown as a plain image map (see ProRootMapFragment).
 */
public class ProFestMapFragment extends ProRootMapFragment {

    /**
     * Public no-argument constructor, so the framework can recreate this fragment.
     */
    public ProFestMapFragment() {
    }
}
