/*
 * Runs blocking HTTP requests described by HttpParams and converts each response with
 * HttpLuaResult.format, returning null when the call fails with an IOException. getInstance builds
 * a shared OkHttpClient with 10-second timeouts on first use; get, postForm and postJson use that
 * client and are synchronized, so requests through one instance run one at a time on the caller's
 * thread. upload builds its own default client instead. URLs and headers are echoed to LogManager
 * for debugging.
 */
package com.melnovo.http;

import android.net.Uri;

import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.dao.HttpLuaResult;
import com.melnovo.server.lua.dao.HttpParams;
import com.google.gson.GsonBuilder;

import app.log.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpRequester {

    /**
     * Assigned only inside getInstance, so getInstance must have run before get, postForm or
     * postJson are called on any instance.
     */
    private static OkHttpClient httpClient;

    private static OkHttpRequester instance;

    /**
     * Applied to the connect, read and write timeouts of the shared client when it is built.
     */
    private static int timeoutSeconds = 10;

    public OkHttpRequester(){
    }

    /**
     * The first call creates both the instance and the shared client; later calls return the same
     * instance untouched.
     */
    public static OkHttpRequester getInstance() {
        if (instance == null) {
            instance = new OkHttpRequester();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
            builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);
            builder.writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
            httpClient = builder.build();
        }
        return instance;
    }

    /**
     * Content type for the JSON body that postJson sends.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public synchronized HttpLuaResult postForm(HttpParams params) {
        AppLogger.info("POST ENTER");
        LogManager.getInstance().addDebug("[post:]" + params.getUrl());
        // Headers.of checks every header name and value and throws on illegal characters, so a bad
        // header fails here before any request is built.
        LogManager.getInstance().addDebug("[post-header:]\n" + Headers.of(params.getHeader()).toString().trim());
        FormBody.Builder form = new FormBody.Builder();
        // Fields are added in the map's iteration order, and FormBody url-encodes both keys and
        // values.
        for (Map.Entry<String, String> entry : params.getParam().entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        FormBody requestBody = form.build();
        Request.Builder request = new Request.Builder();
        request.headers(Headers.of(params.getHeader()));
        request.post(requestBody);
        request.url(params.getUrl());
        Call call = httpClient.newCall(request.build());
        try {
            // execute blocks until the response arrives or a timeout raises an IOException, which
            // the catch below turns into a null result.
            return HttpLuaResult.format(call.execute());
        } catch (IOException e) {
            LogManager.getInstance().addDebug(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public synchronized HttpLuaResult postJson(HttpParams params) {
        AppLogger.info("Body ENTER");
        Request.Builder request = new Request.Builder();
        request.url(params.getUrl());
        // With an empty param map no body is set and the builder keeps its default GET method; a
        // non-empty map is serialised to one JSON object and sent as a POST.
        if(params.getParam().size()>0) {
            String data = new GsonBuilder().disableHtmlEscaping().create().toJson(params.getParam());
            RequestBody requestBody = RequestBody.create(JSON, data);
            request.post(requestBody);
        }
        request.headers(Headers.of(params.getHeader()));
        Call call = httpClient.newCall(request.build());
        try {
            return HttpLuaResult.format(call.execute());
        } catch (IOException e) {
            // Failures here are logged with add instead of addDebug, unlike in postForm.
            LogManager.getInstance().add(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Not synchronized, and it uses a fresh OkHttpClient with the library's default timeouts
     * instead of the shared 10-second client.
     */
    public HttpLuaResult upload(HttpParams params){
        OkHttpClient client=new OkHttpClient();
        File file=new File(params.getFile());
        // A missing file is reported to LogManager and yields null without contacting the server.
        if(!file.exists()){
            LogManager.getInstance().add("文件不存在"+file.getAbsolutePath());
            return null;
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // The file goes under form field "file" with its own file name; the remaining params
        // follow as plain text parts.
        builder.addFormDataPart("file",
                file.getName(),
                RequestBody.create(MediaType.parse("multipart/form-data"), file));

        for(Map.Entry<String, String> entry:params.getParam().entrySet()){
            builder.addFormDataPart(entry.getKey(),entry.getValue());
        }
        MultipartBody body = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.headers(Headers.of(params.getHeader()));
        requestBuilder.url(params.getUrl());
        requestBuilder.post(body);
        Request request=requestBuilder.build();
        try {
            return HttpLuaResult.format(client.newCall(request)
                    .execute());
        } catch (IOException e) {
            LogManager.getInstance().add(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public synchronized HttpLuaResult get(HttpParams params) {
        String url=params.getUrl();
        if(params.getParam()!=null && params.getParam().size()>0){
            Iterator<Map.Entry<String, String>> it = params.getParam()
                    .entrySet()
                    .iterator();
            // start the query string unless the url already carries one
            if(params.getParam().size()>0 && !url.contains("?")){
                url=url+"?";
            }
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                String key= entry.getKey();
                String value= entry.getValue();
                String param=Uri.encode(key)+"="+Uri.encode(value);
                // Only a url that currently ends in '?' takes a parameter without a leading '&'.
                if(url.endsWith("?")){
                    url=url+param;
                }else{
                    url=url+"&"+param;
                }
            }
        }
        LogManager.getInstance().addDebug("[get:]" + url);
        LogManager.getInstance().addDebug("[get-header:]\n" + Headers.of(params.getHeader()).toString().trim());
        Request.Builder builder=new Request.Builder();
        builder.url(url);
        builder.headers(Headers.of(params.getHeader()));
        builder.get();
        Request request = builder.build();
        Call call = httpClient.newCall(request);
        try {
            return HttpLuaResult.format(call.execute());
        } catch (IOException e) {
            LogManager.getInstance().add(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
