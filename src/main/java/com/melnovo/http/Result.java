package com.melnovo.http;

/**
 * The backend's answer envelope: {"code":int,"msg":string,"data":T}. Code 1 is success,
 * -11 means the account was logged in elsewhere.
 */
public class Result<T> {
    private int code;
    private String msg;
    private T data;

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
