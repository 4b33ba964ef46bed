/*
 * Plain holder for update information with the same fields as AppInfo, namely desc, file, name and
 * the integers update and v, all set and read directly with Java defaults when unset.
 */
package com.melnovo.http.dao;

public class Update {
    private String desc;
    private String file;

    private String name;
    private int update;
    private int v;

    public String getDesc() {
        return desc;
    }

    public String getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public int getUpdate() {
        return update;
    }

    public int getV() {
        return v;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    public void setV(int v) {
        this.v = v;
    }
}
