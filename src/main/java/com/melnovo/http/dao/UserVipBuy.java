package com.melnovo.http.dao;

/** A VIP plan on sale (api/node/vip). */
public class UserVipBuy {
    private int id;
    private String name;
    private String money;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMoney() {
        return money;
    }
}
