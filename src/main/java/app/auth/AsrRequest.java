/*
 * Builds the query string for a CreateToken call in the signed RPC style. sign() gathers the fixed
 * and per-call parameters, sorts them by name, percent-encodes them, signs the canonical text with
 * HMAC-SHA1 and stores the result for getQuery(). AsrClient reads getDomain() and getQuery() to
 * form the URL. Each sign() call makes a new nonce and timestamp, so the query differs on every
 * call.
 */
package app.auth;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A CreateToken request in the POP RPC form: sign() builds the HMAC-SHA1 signed query string.
 */
public class AsrRequest {
    private final String keyId;
    private final String keySecret;
    private final String domain;
    private final String regionId;
    private final String version;
    /**
     * Null until sign() runs, and replaced by each later call.
     */
    private String query;

    public AsrRequest(String keyId, String keySecret, String domain, String regionId, String version) {
        this.keyId = keyId;
        this.keySecret = keySecret;
        this.domain = domain;
        this.regionId = regionId;
        this.version = version;
    }

    public void sign() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The timestamp is formatted in UTC with a literal Z, so the device time zone never enters
        // it.
        df.setTimeZone(new SimpleTimeZone(0, "GMT"));
        // TreeMap iterates its keys in sorted order, which gives the canonical parameter order the
        // signature depends on.
        Map<String, String> params = new TreeMap<>();
        params.put("AccessKeyId", keyId);
        params.put("Action", "CreateToken");
        params.put("Format", "JSON");
        params.put("RegionId", regionId);
        params.put("SignatureMethod", "HMAC-SHA1");
        params.put("SignatureNonce", UUID.randomUUID().toString());
        params.put("SignatureVersion", "1.0");
        params.put("Timestamp", df.format(new Date()));
        params.put("Version", version);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        // substring(1) drops the & that the loop put before the first pair.
        String canonical = sb.substring(1);
        // The signed text is the method, the encoded path and the encoded canonical query, so each
        // pair is encoded twice. A space in a value becomes %20 in the query and %2520 here.
        String stringToSign = "GET&" + encode("/") + "&" + encode(canonical);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The HMAC key is the secret followed by &.
            mac.init(new SecretKeySpec((keySecret + "&").getBytes("UTF-8"), "HmacSHA1"));
            String signature = Base64.encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")), Base64.NO_WRAP);
            query = canonical + "&Signature=" + encode(signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String value) {
        try {
            // URLEncoder does form encoding, and the replacements turn its output into strict
            // percent-encoding: + becomes %20, * becomes %2A and ~ stays literal.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDomain() {
        return domain;
    }

    public String getQuery() {
        return query;
    }
}
