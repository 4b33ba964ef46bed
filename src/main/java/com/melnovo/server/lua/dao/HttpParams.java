/*
 * Carries a request that Gson builds from the script's JSON and the HTTP branch of FreeSpace
 * passes to OkHttpRequester.
 */
package com.melnovo.server.lua.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * A script's HTTP request for OkHttpRequester: url, headers, form/JSON/query fields and an upload file path.
 */
public class HttpParams {
    private String url;
    /**
     * Starts as an empty map, so a JSON object without this key leaves an empty map rather than
     * null.
     */
    private Map<String, String> header = new HashMap<>();
    private Map<String, String> param = new HashMap<>();
    private String file;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public String getFile() {
        return file;
    }
}
