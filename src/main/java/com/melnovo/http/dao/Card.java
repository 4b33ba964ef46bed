/*
 * Serializable record of one card: numeric status, type and apply id, a type name, and an expiry
 * and number kept as strings. It must stay Serializable because UserDao, itself Serializable,
 * holds a list of Card; with no serialVersionUID declared, the JVM derives one from the class
 * shape.
 */
package com.melnovo.http.dao;

import java.io.Serializable;

public class Card implements Serializable {
    private int status;
    private String typeName;
    private int apply_id;
    private int type;
    /**
     * Stored as a String, so no date parsing or comparison happens in this class.
     */
    private String expire;
    private String number;

    public int getApply_id() {
        return apply_id;
    }

    public String getExpire() {
        return expire;
    }

    public String getNumber() {
        return number;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setApply_id(int apply_id) {
        this.apply_id = apply_id;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
