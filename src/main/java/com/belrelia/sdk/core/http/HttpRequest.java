/*
 * Describes one API call and sends it through a client from HttpClientFactory. performGetRequest
 * and performPostRequest add the current access token to the query, first refreshing it
 * asynchronously when shouldRefresh says so, and start the call only once a token is in hand.
 * performAnalyticsPostRequest and performIdentityPostRequest switch the host to the reporting or
 * identity API and post without adding a token. Results and failures all reach the single callback
 * given to the constructor.
 */
package com.belrelia.sdk.core.http;

import com.belrelia.sdk.core.Callback;
import com.belrelia.sdk.core.Settings;
import com.belrelia.sdk.core.enums.TargetAPIType;
import com.belrelia.sdk.core.events.HttpClientCallback;
import com.belrelia.sdk.core.exceptions.NetworkException;
import com.belrelia.sdk.core.managers.ResourceManager;
import com.belrelia.sdk.core.models.AccessToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;

public class HttpRequest {

    private String              path, host, httpMethod;
    private HttpClientCallback  callback;
    private HashMap             query, postData;
    private boolean             isSecure;
    private DefaultHttpClient   httpClient;
    private Type type;
    private TargetAPIType apiType;


    /**
     * This constructor targets the Web API host of the current environment; the other takes the
     * host directly.
     */
    public HttpRequest(String path, HashMap query, Type type, HttpClientCallback callback){
        this.path = path;
        // The query map is written to when a token is added, so it must be non-null and mutable
        // for the token-adding calls.
        this.query = query;
        this.isSecure = true;
        this.type = type;
        this.callback = callback;
        this.apiType = TargetAPIType.TargetAPITypeWeb;
        this.host = HttpUtils.getHost(Settings.getInstance().getApiEnvironment(), TargetAPIType.TargetAPITypeWeb);
    }

  public HttpRequest(String path, HashMap query, Type type, TargetAPIType apiType, String host, HttpClientCallback callback){
        this.path = path;
        this.query = query;
        this.isSecure = true;
        this.type = type;
        this.callback = callback;
        this.apiType = apiType;
        this.host = host;
    }

    public void performGetRequest()
    {
        // When a refresh is needed the request starts only from the refresh callback; a failed
        // refresh reaches the caller as a NetworkException with status 0 and nothing is sent.
        if(AccessToken.getCurrentAccessToken().shouldRefresh()){

            AccessToken.getCurrentAccessToken().refreshCurrentAccessToken(new Callback() {
                @Override
                public void onSuccess(Object response) {
                    // Read after the refresh so the new token is sent; put replaces any token from
                    // an earlier call on this object.
                    query.put("access_token", AccessToken.getCurrentAccessToken().getAccessToken());
                    startGetRequest();
                }

                @Override
                public void onFailure(Exception ex) {
                    callback.onFailure(new NetworkException(ex.getMessage(), 0));
                }
            });
        } else {

            query.put("access_token", AccessToken.getCurrentAccessToken().getAccessToken());
            startGetRequest();
        }
    }

    public void performPostRequest(HashMap data)
    {
        // Stored before any refresh so startPostRequest, which may run later from the callback,
        // serializes it.
        this.postData = data;
        if(AccessToken.getCurrentAccessToken().shouldRefresh()){

            AccessToken.getCurrentAccessToken().refreshCurrentAccessToken(new Callback() {
                @Override
                public void onSuccess(Object response) {

                    query.put("access_token", AccessToken.getCurrentAccessToken().getAccessToken());
                    startPostRequest();
                }

                @Override
                public void onFailure(Exception ex) {
                    callback.onFailure(new NetworkException(ex.getMessage(), 0));
                }
            });
        } else {

            query.put("access_token", AccessToken.getCurrentAccessToken().getAccessToken());
            startPostRequest();
        }
    }

    /**
     * POST data on to report API
     * @param data POST data
     */
    public void performAnalyticsPostRequest(HashMap data)
    {
        this.postData = data;
        // The host change sticks, so later calls on this object also go to the reporting API.
        this.host = HttpUtils.getHost(Settings.getInstance().getApiEnvironment(), TargetAPIType.TargetAPITypeReporting);
        startPostRequest();
    }

    public void performIdentityPostRequest(HashMap data)
    {

        this.postData = data;
        this.host = HttpUtils.getHost(Settings.getInstance().getApiEnvironment(), TargetAPIType.TargetAPITypeIdentity);
        this.isSecure = false;
        startPostRequest();
    }

    // region Helpers

    private void startGetRequest(){

        // A new client is made for each send, using whatever host is current at that moment.
        HttpClient client = HttpClientFactory.create(this.host);
        client.get(path, query, isSecure, type, callback);
    }

    private void startPostRequest()
    {
        HttpClient client               = HttpClientFactory.create(this.host);
        Gson serializer                 = ResourceManager.getInstance().getGsonInstance();
        // Gson turns a null postData into the JSON text null, so a body is always written.
        String jsonData                 = serializer.toJson(this.postData);

        client.post(path, query, jsonData, isSecure, type, callback);
    }

    // end region
}
