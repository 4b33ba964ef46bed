/*
 * Obtains an access token for the speech service. fetchToken builds and signs a request from the
 * key pair and the fixed endpoint, region and API version, sends it with AsrClient, and parses the
 * JSON body with Gson into AsrTokenDao. The token id and expiry are then read through the getters;
 * before a successful fetchToken they are null and 0.
 */
package app.speech;

import app.auth.AsrClient;
import app.auth.AsrRequest;
import app.auth.AsrResponse;

import android.util.Log;

import com.melnovo.http.dao.AsrTokenDao;
import com.google.gson.Gson;

import java.io.IOException;

public class AccessTokenFetcher {

    private String endpoint = "nls-meta.cn-shanghai.aliyuncs.com";
    private String region = "cn-shanghai";
    private String apiVersion = "2019-02-28";

    private String accessKeyId;
    private String accessKeySecret;
    private String token;
    /**
     * Expiry as returned by the service; AsrRecognizer treats it as seconds.
     */
    private long expireTime;

    public AccessTokenFetcher(String id, String secret) {
        accessKeyId = id;
        accessKeySecret = secret;
    }

    public void fetchToken() throws IOException {
        AsrRequest request = new AsrRequest(accessKeyId, accessKeySecret, endpoint, region, apiVersion);
        // Signing must come before send, since the signature covers the fields passed above.
        request.sign();
        AsrResponse response = AsrClient.send(request);
        // Success is judged only by a null error message; the status code is not checked on this
        // path.
        if (response.getErrorMessage() == null) {
            String body = response.getBody();
            Gson gson = new Gson();
            AsrTokenDao tokenDao = gson.fromJson(body, AsrTokenDao.class);
            this.token = tokenDao.getToken().getId();
            expireTime = tokenDao.getToken().getExpireTime();
        } else {
            Log.e("AliSpeechSDK", response.getErrorMessage());
            // Both the status code and the message go into the exception text.
            throw new IOException(response.getStatusCode() + " " + response.getErrorMessage());
        }
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getToken() {
        return token;
    }
}
