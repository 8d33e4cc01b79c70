/*
 * Declares the four HTTP verbs, each in two forms: one without headers and one that takes a header
 * map. Every method returns void and reports only through HttpClientCallback, and the secure flag
 * is passed straight to the implementation. HttpClientFactory returns DefaultHttpClient instances
 * of this interface.
 */
package com.belrelia.sdk.core.http;

import com.belrelia.sdk.core.events.HttpClientCallback;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * A client of one host: the path is appended to the host, and the answer is parsed into
 * returnType and handed to the callback on the main thread.
 */
public interface HttpClient {

    /**
     * Query values are typed Object, so the implementation decides how each value is turned into
     * text.
     */
    void get(String path, Map<String, Object> query, boolean secure, Type returnType,
             HttpClientCallback callback);

    void get(String path, Map<String, Object> query, Map<String, Object> headers, boolean secure,
             Type returnType, HttpClientCallback callback);

    /**
     * jsonData must already be serialized JSON; callers encode the body themselves.
     */
    void post(String path, Map<String, Object> query, String jsonData, boolean secure, Type returnType,
              HttpClientCallback callback);

    void post(String path, Map<String, Object> query, Map<String, Object> headers, String jsonData,
              boolean secure, Type returnType, HttpClientCallback callback);

    void put(String path, Map<String, Object> query, String jsonData, boolean secure, Type returnType,
             HttpClientCallback callback);

    void put(String path, Map<String, Object> query, Map<String, Object> headers, String jsonData,
             boolean secure, Type returnType, HttpClientCallback callback);

    /**
     * Like post and put, delete carries a JSON string body next to its query map.
     */
    void delete(String path, Map<String, Object> query, String jsonData, boolean secure, Type returnType,
                HttpClientCallback callback);

    void delete(String path, Map<String, Object> query, Map<String, Object> headers, String jsonData,
                boolean secure, Type returnType, HttpClientCallback callback);
}
