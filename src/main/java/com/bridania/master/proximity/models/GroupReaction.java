/*
 * Holds only the create statement of the table pairing group ids with reaction ids; never
 * instantiated.
 */
package com.bridania.master.proximity.models;

/**
 * Join of groups and their reactions.
 */
public class GroupReaction {

    public static final String TABLE = "group_reactions";

    private GroupReaction() {
    }

    public static String getSqlCreateString() {
        return "CREATE TABLE group_reactions (group_id INTEGER, reaction_id INTEGER)";
    }
}
