/*
 * Narrows the Result base to a list of Script as its data; the list starts empty rather than null,
 * but setData can replace it with any list, null included.
 */
package com.melnovo.http.dao;

import java.util.ArrayList;
import java.util.List;

public class ScriptResult extends Result {
    private List<Script> data = new ArrayList<>();

    public void setData(List<Script> data) {
        this.data = data;
    }

    @Override
    public List<Script> getData() {
        return data;
    }
}
