/*
 * Serializable record of one script: identity (id, name, version string v), text and links (desc,
 * desurl), local file path, counters, price amounts and several int flags. HistoryScripts stores
 * these in a serializable map and sorts them by lastRunTime, so that field drives history order.
 * Every accessor reads or writes a field directly, with no checks.
 */
package com.melnovo.http.dao;

import java.io.Serializable;

public class Script implements Serializable {
    private String desc;

    /**
     * The amount fields are Strings, so any numeric handling of them happens outside this class.
     */
    private String amount_all;
    private String amount_day;
    private String amount_month;
    private String amount_year;
    private String qq;
    /**
     * The is_* fields are ints, not booleans, so any value is accepted and only the code reading
     * them decides what counts as set.
     */
    private int is_open;
    private int search_num;
    private int is_free;
    private String auth;
    /**
     * Defaults to 0 when never set, which places such a script last in
     * HistoryScripts.getScriptArray, which sorts newest first.
     */
    private long lastRunTime;
    private int download_num;
    private String desurl;
    private String name;
    private String id;
    private String filePath;
    private int en_type;
    private int start_num;
    private int is_update;
    private int is_run;
    private String v;
    private int hot_num;
    /**
     * Exposed as bean property download through isDownload() and setDownload(), not through an
     * isIsDownload pair.
     */
    private boolean isDownload;

    public String getAmount_all() {
        return this.amount_all;
    }

    public String getAmount_day() {
        return this.amount_day;
    }

    public String getAmount_month() {
        return this.amount_month;
    }

    public String getAmount_year() {
        return this.amount_year;
    }

    public String getAuth() {
        return this.auth;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getDesurl() {
        return this.desurl;
    }

    public int getDownload_num() {
        return this.download_num;
    }

    public int getEn_type() {
        return this.en_type;
    }

    public String getFilePath() {
        return this.filePath;
    }

    /**
     * Second accessor for hot_num, routed through getHot_num, so both names always return the same
     * value.
     */
    public int getHotNumber(){
        return this.getHot_num();
    }

    public int getHot_num() {
        return this.hot_num;
    }

    public String getId() {
        return this.id;
    }

    public int getIs_free() {
        return this.is_free;
    }

    public int getIs_open() {
        return this.is_open;
    }

    public int getIs_run() {
        return this.is_run;
    }

    public int getIs_update() {
        return this.is_update;
    }

    public long getLastRunTime() {
        return this.lastRunTime;
    }

    public String getName() {
        return this.name;
    }

    public String getQq() {
        return this.qq;
    }

    public int getSearch_num() {
        return this.search_num;
    }

    public int getStart_num() {
        return this.start_num;
    }

    public String getV() {
        return this.v;
    }

    public boolean isDownload() {
        return this.isDownload;
    }

    public void setAmount_all(String amount_all) {
        this.amount_all = amount_all;
    }

    public void setAmount_day(String amount_day) {
        this.amount_day = amount_day;
    }

    public void setAmount_month(String amount_month) {
        this.amount_month = amount_month;
    }

    public void setAmount_year(String amount_year) {
        this.amount_year = amount_year;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDesurl(String desurl) {
        this.desurl = desurl;
    }

    public void setDownload(boolean download) {
        this.isDownload = download;
    }

    public void setDownload_num(int download_num) {
        this.download_num = download_num;
    }

    public void setEn_type(int en_type) {
        this.en_type = en_type;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setHot_num(int hot_num) {
        this.hot_num = hot_num;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIs_free(int is_free) {
        this.is_free = is_free;
    }

    public void setIs_open(int is_open) {
        this.is_open = is_open;
    }

    public void setIs_run(int is_run) {
        this.is_run = is_run;
    }

    public void setIs_update(int is_update) {
        this.is_update = is_update;
    }

    /**
     * Setting this changes where the script lands in the next sorted history list; the list
     * already returned is not re-sorted.
     */
    public void setLastRunTime(long lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public void setSearch_num(int search_num) {
        this.search_num = search_num;
    }

    public void setStart_num(int start_num) {
        this.start_num = start_num;
    }

    public void setV(String v) {
        this.v = v;
    }
}
