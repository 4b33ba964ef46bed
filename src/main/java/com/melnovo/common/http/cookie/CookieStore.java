/*
 * Empty interface: it declares no methods for implementers to provide.
 */
package com.melnovo.common.http.cookie;

public interface CookieStore {
}
