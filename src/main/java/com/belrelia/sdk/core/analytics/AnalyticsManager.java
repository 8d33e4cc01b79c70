/*
 * Reports page views and actions to the report/analytics path, using one shared instance. Both
 * page-view forms and trackAction go through post, which merges the caller's context data with
 * page, action and target keys. The request is sent through HttpRequest. A failure is only printed
 * and a success is ignored, so the caller never hears the outcome.
 */
package com.belrelia.sdk.core.analytics;

import com.belrelia.sdk.core.events.HttpClientCallback;
import com.belrelia.sdk.core.exceptions.NetworkException;
import com.belrelia.sdk.core.http.HttpRequest;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/** Posts page views and actions to the report API. */
public class AnalyticsManager {

    private static final AnalyticsManager instance = new AnalyticsManager();

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void trackPageView(String page) {
        trackPageView(page, new HashMap<String, String>());
    }

    public void trackPageView(String page, Map<String, String> contextData) {
        // A page view passes null action and target, and post still stores both keys with null
        // values.
        post(page, null, null, contextData);
    }

    public void trackAction(String page, String action, String target) {
        post(page, action, target, new HashMap<String, String>());
    }

    private void post(String page, String action, String target, Map<String, String> contextData) {
        // The copy leaves the caller's map unchanged. Because page, action and target are put
        // after the copy, they overwrite context entries with the same names; for example, a
        // "page" key in contextData is replaced.
        HashMap<String, Object> data = new HashMap<String, Object>(contextData);
        data.put("page", page);
        data.put("action", action);
        data.put("target", target);
        // The query map is empty, and the answer is parsed as a JsonObject that nothing reads.
        new HttpRequest("report/analytics", new HashMap(), JsonObject.class, new HttpClientCallback() {
            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(NetworkException e) {
                e.printStackTrace();
            }
        }).performAnalyticsPostRequest(data);
    }
}
