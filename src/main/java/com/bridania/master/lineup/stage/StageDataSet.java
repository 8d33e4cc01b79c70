/*
 * Holds the stages, in display order, that StageAdapter reads; the public list starts empty.
 */
package com.bridania.master.lineup.stage;

import com.bridania.master.model.Stage;
import com.bridania.master.modelcore.dataset.DataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stages to list, in order.
 */
public class StageDataSet implements DataSet {
    public List<Stage> stageList = new ArrayList<>();
}
