package com.bridania.master.facebook.sharing;

/**
 * A Facebook friend of the user who also uses this app.
 */
public class FacebookFriend {
    /**
     * The id and name as read from the graph's friend entries.
     */
    public String id;
    public String name;

    public FacebookFriend(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
