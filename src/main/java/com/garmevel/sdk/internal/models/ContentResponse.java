/*
 * Maps the deserialized contents reply into SDK content objects. getContent turns each entry into
 * a video, web, image or notification object using its resource URL.
 * getContentAndToneAsPreloadedContent instead uses the preload URL and expiration, and pairs each
 * object with a tone built from the entry's audio tag id. Both methods read data.contents, so they
 * need a fully parsed response. The lowercase nested classes mirror the JSON shape field for
 * field.
 */
package com.garmevel.sdk.internal.models;

import com.garmevel.sdk.GarmevelContent;
import com.garmevel.sdk.GarmevelIDTone;
import com.garmevel.sdk.GarmevelImageContent;
import com.garmevel.sdk.GarmevelNotificationContent;
import com.garmevel.sdk.GarmevelVideoContent;
import com.garmevel.sdk.GarmevelWebContent;
import com.garmevel.sdk.PreloadedContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ContentResponse {
    public meta meta;
    public data data;

    /**
     * Entries are mapped in order, one list element per entry. A type other than the four checked
     * leaves cont null, and that null is still added, so callers may see null elements.
     */
    public ArrayList<GarmevelContent> getContent () {
        ArrayList<GarmevelContent> result = new ArrayList<>();

        GarmevelContent cont;
        for (contents content : data.contents) {
            // Reset on every pass so that an unmatched type cannot reuse the object built for the
            // previous entry.
            cont = null;

            String id = content.id;
            String message = content.notificationText;
            String title = content.title;

            // content.type must not be null here, since equals is called on it.
            if (content.type.equals("video")) {
                cont = new GarmevelVideoContent(id, message, title, content.resourceUrl);
            } else if (content.type.equals("web")) {
                cont = new GarmevelWebContent(id, message, title, content.resourceUrl);
            } else if (content.type.equals("photo")) {
                cont = new GarmevelImageContent(id, message, title, content.resourceUrl, content.thumbnailUrl);
            } else if (content.type.equals("notification")) {
                cont = new GarmevelNotificationContent(id, message, title);
            }

            result.add(cont);
        }

        return result;
    }


    /**
     * Unlike getContent, entries with no audio tag or an unmatched type are dropped rather than
     * added, so the set can be smaller than data.contents.
     */
    public Set<PreloadedContent> getContentAndToneAsPreloadedContent() {
        Set<PreloadedContent> result =  new HashSet<>();
        for(contents content : data.contents){
            // The tone needs the audio tag id, so an entry without a tag cannot be paired and is
            // skipped.
            if (content.audioTag == null) {
                new StringBuilder("content had no audiotag, skipping:").append(content.id);
                continue;
            }

            GarmevelContent cont = null;
            String id = content.id;
            String message = content.notificationText;
            String title = content.title;
            // Only the audio tag id is taken from the entry; the two trailing values are passed as
            // zero.
            GarmevelIDTone tone = new GarmevelIDTone(content.audioTag.id, 0, 0);
            if(content.type.equals("video")){
                cont = new GarmevelVideoContent(id, message, title, content.preloadUrl, content.preloadExpiration);
            } else if (content.type.equals("web")) {
                cont = new GarmevelWebContent(id, message, title, content.preloadUrl, content.preloadExpiration);
            } else if (content.type.equals("photo")) {
                cont = new GarmevelImageContent(id, message, title, content.preloadUrl, content.thumbnailUrl, content.preloadExpiration);
            } else if  (content.type.equals("notification")) {
                cont = new GarmevelNotificationContent(id, message, title, content.preloadExpiration);
            }

            // Null when the type matched none of the four branches, in which case no pair is
            // added.
            if (cont != null) {
                PreloadedContent preloadedContent = new PreloadedContent();
                preloadedContent.activatingTone = tone;
                preloadedContent.contentToActivate = cont;
                // HashSet dedupes pairs by PreloadedContent's equals/hashCode (tone and content ids).
                result.add(preloadedContent);
            }
        }
        return result;
    }


    /**
     * Below are POJO model equivalent
     */

        public static class meta{
            public int statusCode;
            public int total;
            public String previous;
            public String next;
        }

        /**
         * A reply without contents leaves this null, and both loops above then throw a
         * NullPointerException.
         */
        public static class data{
            public contents[] contents;
        }

        public static class contents{
            public audioTag audioTag;
            public String title;
            public String resourceUrl;
            public String thumbnailUrl;
            public String notificationText;
            public String type;
            public account account;
            public String status;
            public String createdDate;
            public String object;
            public String id;
            public boolean preload;
            public String preloadUrl;
            /**
             * Passed to each content constructor on the preload path; getContent does not use it.
             */
            public Date preloadExpiration;
        }

        public static class audioTag{
            public int id;
            public String displayName;
            public files[] files;
            public String object;
            public account account;
        }

        public static class files{
            String id;
            String url;
            String status;
            String object;
        }

        public static class account{
            public String id;
            public String object;
        }
}
