/*
 * Serializable user record: profile fields (avatar, name), a token, VIP details, a long time
 * value, login and developer flags, and a list of Card objects. Serialization works only while
 * Card stays Serializable, because the list's elements are written too. No accessor checks or
 * links fields, so the login flag, the token and the VIP fields can disagree with one another.
 */
package com.melnovo.http.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserDao implements Serializable {
    private String avatar;
    private int vipId;
    private int is_vip;
    private String vipName;
    private String name;
    private String token;
    /**
     * The VIP expiry is kept as a String, and nothing here compares it with time.
     */
    private String vip_expired;
    private long time;
    /**
     * Independent of token: setting one never updates the other.
     */
    private boolean login;
    /**
     * Exposed as bean property dev through isDev() and setDev().
     */
    private boolean isDev;
    /**
     * Starts as an empty list, so getApplyList never returns null unless setApplyList is given
     * null.
     */
    private List<Card> applyList=new ArrayList<>();

    /**
     * Returns the stored list itself, so changes a caller makes to it change this user.
     */
    public List<Card> getApplyList() {
        return applyList;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getIs_vip() {
        return is_vip;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public String getToken() {
        return token;
    }


    public int getVipId() {
        return vipId;
    }

    public String getVipName() {
        return vipName;
    }

    public String getVip_expired() {
        return vip_expired;
    }

    public boolean isDev() {
        return isDev;
    }

    public boolean isLogin() {
        return login;
    }

    public void setApplyList(List<Card> applyList) {
        this.applyList = applyList;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDev(boolean dev) {
        isDev = dev;
    }

    public void setIs_vip(int is_vip) {
        this.is_vip = is_vip;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVipId(int vipId) {
        this.vipId = vipId;
    }

    public void setVipName(String vipName) {
        this.vipName = vipName;
    }

    public void setVip_expired(String vip_expired) {
        this.vip_expired = vip_expired;
    }
}
