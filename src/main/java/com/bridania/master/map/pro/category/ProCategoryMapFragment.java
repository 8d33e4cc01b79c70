package com.bridania.master.map.pro.category;

import com.bridania.master.map.pro.ProRootMapFragment;

/**
 * The category map tab; shown as a plain image map (see ProRootMapFragment).
 */
public class ProCategoryMapFragment extends ProRootMapFragment {

    /**
     * Public no-argument constructor, so the framework can recreate this fragment.
     */
    public ProCategoryMapFragment() {
    }
}
