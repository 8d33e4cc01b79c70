package com.bridania.master.lineup.lineup;

import com.bridania.master.model.FilterableType;
import com.bridania.master.modelcore.dataset.DataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the event types that a lineup can be filtered by; a cached set is kept.
 */
public abstract class EventTypeDataSetLoader implements DataSet.DataSetLoader {

    protected EventTypeDataSet mFilterDataSet;

    public abstract void requestDataSet();

    @Override
    public DataSet reload(DataSet current) {
        // A set already given is returned as is; only a null one is loaded.
        return current != null ? current : load();
    }

    @Override
    public void process(DataSet dataSet, Object value) {
    }

    public static class EventTypeDataSet implements DataSet {
        public final List<FilterableType> filterableTypes = new ArrayList<>();
    }
}
