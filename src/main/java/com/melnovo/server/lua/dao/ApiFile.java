/*
 * Models one entry of a file tree that serializes recursively, with each directory holding its
 * entries in children.
 */
package com.melnovo.server.lua.dao;

import java.util.ArrayList;
import java.util.List;

/** One node of the script file tree that /api/files answers. */
public class ApiFile {
    private String name;
    private String path;
    private boolean isFile;
    /**
     * Starts empty, so a plain file serializes with an empty list rather than null; there is no
     * setter, so entries are added through getChildren.
     */
    private List<ApiFile> children = new ArrayList<ApiFile>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setFile(boolean isFile) {
        this.isFile = isFile;
    }

    public List<ApiFile> getChildren() {
        return children;
    }
}
