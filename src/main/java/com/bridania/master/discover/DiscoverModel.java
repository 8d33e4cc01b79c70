package com.bridania.master.discover;

/**
 * An item that Discover can show.
 */
public interface DiscoverModel {
    /**
     * Each implementer supplies the title and image URL that Discover shows.
     */
    String getDiscoverTitle();

    String getDiscoverImageUrl();
}
