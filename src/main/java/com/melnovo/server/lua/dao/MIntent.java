/*
 * Receives a script's Intent JSON through Gson; it has only getters because Gson fills the fields
 * directly.
 */
package com.melnovo.server.lua.dao;

import java.util.Map;

/**
 * An Intent as a script describes it in JSON (read by IntentSkipActivity).
 */
public class MIntent {
    private String uri;
    private String action;
    private String data;
    private String packageName;
    private String classname;
    /**
     * Gson maps an Object-typed value from JSON, so a number arrives as a Double and a nested
     * object arrives as a map.
     */
    private Map<String, Object> extra;

    public String getUri() {
        return uri;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassname() {
        return classname;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }
}
