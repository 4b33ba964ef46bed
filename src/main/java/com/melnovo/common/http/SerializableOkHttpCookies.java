/*
 * Makes an OkHttp Cookie serializable by writing its fields in a fixed order in writeObject and
 * rebuilding a Cookie from them in readObject. The rebuilt cookie goes into restoredCookie,
 * because the final cookie field cannot be assigned during deserialization, and getCookie returns
 * whichever of the two is available.
 */
package com.melnovo.common.http;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

/**
 * 改写 序列化实体，实现Serializable
 */
public class SerializableOkHttpCookies implements Serializable {

    /**
     * Transient, so default serialization skips it; in a deserialized instance it is null.
     */
    private transient final Cookie cookie;
    private transient Cookie restoredCookie;

    public SerializableOkHttpCookies(Cookie cookie) {
        this.cookie = cookie;
    }
    /**
     * 重写反序列化
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Reads must follow exactly the order and types written in writeObject, or every later
        // field is misread.
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        long expiresAt = in.readLong();
        String domain = (String) in.readObject();
        String path = (String) in.readObject();
        boolean secure = in.readBoolean();
        boolean httpOnly = in.readBoolean();
        boolean hostOnly = in.readBoolean();
        // persistent
        in.readBoolean();
        Cookie.Builder builder = new Cookie.Builder();
        builder = builder.name(name);
        builder = builder.value(value);
        builder = builder.expiresAt(expiresAt);
        // Host-only cookies are rebuilt with hostOnlyDomain so they match only that exact host,
        // not its subdomains.
        if (hostOnly) builder = builder.hostOnlyDomain(domain);
        else builder = builder.domain(domain);
        builder = builder.path(path);
        if (secure) builder = builder.secure();
        if (httpOnly) builder = builder.httpOnly();
        restoredCookie = builder.build();
    }

    /**
     * 重写序列化
     * @param out
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The order of these writes is the format that readObject depends on.
        out.writeObject(cookie.name());
        out.writeObject(cookie.value());
        out.writeLong(cookie.expiresAt());
        out.writeObject(cookie.domain());
        out.writeObject(cookie.path());
        out.writeBoolean(cookie.secure());
        out.writeBoolean(cookie.httpOnly());
        out.writeBoolean(cookie.hostOnly());
        out.writeBoolean(cookie.persistent());
    }

    /**
     * 获取Cookie
     * @return Cookie
     */
    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        // Non-null only after deserialization; otherwise the cookie given to the constructor is
        // returned.
        if (restoredCookie != null) {
            bestCookie = restoredCookie;
        }
        return bestCookie;
    }

}
