package com.bridania.master.proximity.models;

/**
 * Join of rules and groups; position keeps a group's rule order for sequences.
 */
public class RuleGroup {

    public static final String TABLE = "rule_groups";

    private RuleGroup() {
    }

    public static String getSqlCreateString() {
        // Group reads rule_id ORDER BY position, so a sequence's order follows this column.
        return "CREATE TABLE rule_groups (rule_id INTEGER, group_id INTEGER, position INTEGER)";
    }
}
