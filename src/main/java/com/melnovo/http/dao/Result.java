package com.melnovo.http.dao;

/** The same envelope as {@link com.melnovo.http.Result}, under the name the dao classes use. */
public class Result<T> extends com.melnovo.http.Result<T> {
}
