package com.bridania.master.model;

/**
 * A type that lineup lists can be filtered by.
 */
public interface FilterableType {
    /**
     * Filters select by this id; ModelQueries matches event type ids given as a "1,2,3" list.
     */
    long getId();

    String getName();
}
