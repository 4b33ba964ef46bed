/*
 * Sets only the code and, optionally, the message through the inherited setters; the data part is
 * left to the caller.
 */
package com.melnovo.server.lua.dao;

import com.melnovo.http.Result;

/** Answer of the file API: the backend's envelope (code 1 = success, 0 = failure, message, optional data). */
public class ApiBase<T> extends Result<T> {

    public ApiBase(int code) {
        setCode(code);
    }

    public ApiBase(int code, String msg) {
        setCode(code);
        setMsg(msg);
    }
}
