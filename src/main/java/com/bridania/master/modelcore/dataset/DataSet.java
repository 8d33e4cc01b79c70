package com.bridania.master.modelcore.dataset;

/**
 * Data a screen shows, loaded off the main thread by ModelCore.requestDataSet and cached by tag.
 */
public interface DataSet {

    interface DataSetLoader {
        /**
         * Null may be returned; it is not cached, but onReady still receives it.
         */
        DataSet load();

        /**
         * Called instead of load when a set is cached under the tag.
         */
        DataSet reload(DataSet current);

        /**
         * Runs on the main thread.
         */
        void onReady(DataSet dataSet);

        void process(DataSet dataSet, Object value);
    }
}
