/*
 * Plain data holder for one app entry: a file reference, a name, a description and two integers,
 * update and v. Each field is read and written through its own getter and setter with no checks,
 * so unset strings stay null and unset ints stay zero.
 */
package com.melnovo.http.dao;

public class AppInfo {
    private String file;
    private String name;
    private String desc;
    private int update;
    private int v;
    public String getDesc() {
        return this.desc;
    }

    public String getFile() {
        return this.file;
    }

    public String getName() {
        return this.name;
    }

    public int getUpdate() {
        return this.update;
    }

    public int getV() {
        return this.v;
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
