/*
 * Keeps a string-keyed map of Script objects and hands them out as a list ordered by last run
 * time, newest first. The map is exposed directly, so callers add, replace or remove entries on
 * it, and the sorted view is rebuilt from it on every call.
 */
package com.melnovo.http.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryScripts implements Serializable {

    /**
     * A put with an existing key replaces the earlier Script, so each key maps to at most one
     * entry.
     */
    private Map<String, Script> scripts=new HashMap<>();

    /**
     * Copies the map values into a fresh list and sorts it, so changing the returned list never
     * touches the map; an empty map gives an empty list, and equal times keep no fixed order.
     */
    public List<Script> getScriptArray()
    {
        List<Script>list=new ArrayList<>();
        for (Map.Entry<String, Script> entry : scripts.entrySet()) {
            list.add(entry.getValue());
        }
       Collections.sort(list, new Comparator<Script>() {
            @Override
            public int compare(Script o1, Script o2) {
                // most recently run first
                return Long.compare(o2.getLastRunTime(), o1.getLastRunTime());
            }
        });
        return list;
    }

    public Map<String, Script> getScripts() {
        return scripts;
    }

    public void setScripts(Map<String, Script> scripts) {
        this.scripts = scripts;
    }

}
