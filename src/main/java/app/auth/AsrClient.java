/*
 * Performs one token request over HTTP GET. It appends the query of an already signed AsrRequest
 * to the token service base, reads the whole reply as UTF-8 text, and wraps the status, the body
 * and an error text in an AsrResponse. sign() must run first, because getQuery() returns null
 * until then.
 */
package app.auth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a signed AsrRequest. The token service URL is the system property "asr.token.url", else
 * https://&lt;domain&gt;/.
 */
public class AsrClient {

    public static AsrResponse send(AsrRequest request) throws IOException {
        String base = System.getProperty("asr.token.url", "https://" + request.getDomain() + "/");
        // The separator depends on the base. A property value that already carries a query such as
        // ?a=1 gets the signed parameters after &, while the default base gets them after ?.
        URL url = new URL(base + (base.contains("?") ? "&" : "?") + request.getQuery());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Accept", "application/json");
        int status = conn.getResponseCode();
        // Replies of 400 and above come through the error stream, which may be null; in that case
        // the body stays empty.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        conn.disconnect();
        String body = out.toString("UTF-8");
        // Only status 200 counts as success. Any other code, including other 2xx and 3xx codes,
        // carries an error text such as HTTP 403: followed by the body.
        return new AsrResponse(status, body, status == 200 ? null : "HTTP " + status + ": " + body);
    }
}
