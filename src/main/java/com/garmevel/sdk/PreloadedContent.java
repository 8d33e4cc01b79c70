package com.garmevel.sdk;

/**
 * Pairs an ID tone with the content it activates.
 */
public class PreloadedContent {
    public GarmevelIDTone activatingTone;
    public GarmevelContent contentToActivate;

    @Override
    public boolean equals(Object obj) {
        // Equal when tone ids match and content ids are equal; both fields must be non-null.
        if (getClass().isInstance(obj)) {
            PreloadedContent otherContent = (PreloadedContent) obj;
            return (activatingTone.getToneId() == otherContent.activatingTone.getToneId() &&
                    contentToActivate.getId().equals(otherContent.contentToActivate.getId()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // From the same fields as equals.
        return 31 * Long.valueOf(activatingTone.getToneId()).hashCode() + contentToActivate.getId().hashCode();
    }
}
