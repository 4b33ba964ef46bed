/*
 * Turns an OkHttp response into a plain bean for Gson to serialize for the script.
 */
package com.melnovo.server.lua.dao;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HTTP answer as scripts see it: status code, headers and body text.
 */
public class HttpLuaResult {
    private int code;
    /**
     * LinkedHashMap keeps the headers in the order the response lists them.
     */
    private Map<String, String> header = new LinkedHashMap<>();
    private String body;

    /** Reads and closes the response. */
    public static HttpLuaResult format(Response response) throws IOException {
        HttpLuaResult result = new HttpLuaResult();
        // try-with-resources closes the body even when reading it throws.
        try (ResponseBody body = response.body()) {
            result.code = response.code();
            for (String name : response.headers().names()) {
                // Only one value per header name is kept, so a repeated header appears once.
                result.header.put(name, response.header(name));
            }
            // The whole body is read into memory as text; a response with no body gives null.
            result.body = body == null ? null : body.string();
        }
        return result;
    }

    public int getCode() {
        return code;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }
}
