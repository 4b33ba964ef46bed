package com.melnovo.server.lua.dao;

/** Answer of the file API: code 1 = success, 0 = failure, with a message and optional data. */
public class ApiBase<T> {
    private int code;
    private String msg;
    private T data;

    public ApiBase(int code) {
        this.code = code;
    }

    public ApiBase(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
