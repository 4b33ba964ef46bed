/*
 * Wraps a Retrofit-based client in a lazily created singleton that must be initialised once with
 * init before any fetch method runs, since client and api stay null until then. init assembles a
 * RetrofitClient with two-minute timeouts, Gson conversion, RxJava call adapters, a body-level
 * logging interceptor, the header interceptor and a small connection pool, then builds the
 * ApiService proxy from it. Each fetch method logs the target, asks ApiService for an Observable
 * for the given url and form map, and hands it with the caller's subscriber to client.subscribe,
 * so results arrive through that subscriber instead of a return value.
 */
package com.melnovo.http;

import android.content.Context;

import app.log.AppLogger;

import com.melnovo.common.http.ApiHeaderInterceptor;
import com.melnovo.common.http.LoggingSubscriber;
import com.melnovo.common.http.RetrofitClient;
import com.melnovo.http.dao.Card;
import com.melnovo.http.dao.CardHeatInfo;
import com.melnovo.http.dao.Game;
import com.melnovo.http.dao.LuaPlug;
import com.melnovo.http.dao.MakeUserVipOrder;
import com.melnovo.http.dao.Script;
import com.melnovo.http.dao.Update;
import com.melnovo.http.dao.UserDao;
import com.melnovo.http.dao.UserVipBuy;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    /**
     * Static and shared by every caller; client and api are assigned only in init, so a second
     * init call replaces them for all later requests.
     */
    private static RetrofitClient client;
    private static ApiService api;
    /**
     * Copied from ApiUrls when this class initialises, so a later change to ApiUrls.baseUrl does
     * not reach this client.
     */
    private static final String baseUrl = ApiUrls.baseUrl;

    /**
     * The holder class is loaded only on the first getInstance call, so class initialisation
     * creates INSTANCE lazily and exactly once without explicit locking.
     */
    private static class SingletonHolder{
        static final ApiClient INSTANCE = new ApiClient();
    }

    public static ApiClient getInstance() { return SingletonHolder.INSTANCE; }

    public void init(Context context){
        // Level BODY passes full request and response bodies, including every form field, to
        // AppLogger for each call.
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(message -> AppLogger.info(message));
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        RetrofitClient.Builder builder = new RetrofitClient.Builder(context);
        // Each of connect, read and write may take up to 120 seconds before the subscriber's
        // onError fires.
        builder.connectTimeout(120, TimeUnit.SECONDS);
        builder.readTimeout(120, TimeUnit.SECONDS);
        builder.writeTimeout(120, TimeUnit.SECONDS);
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.baseUrl(baseUrl);
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
        builder.addInterceptor(logInterceptor);
        builder.addInterceptor(new ApiHeaderInterceptor());
        // Keeps at most 10 idle connections, each evicted after 10 idle seconds.
        builder.connectionPool(new ConnectionPool(10,10, TimeUnit.SECONDS));

        client = builder.build();

        // Created after build because the proxy depends on the converter and call adapter
        // registered above to return Observables of Gson-parsed Result objects.
        api = client.create(ApiService.class);
    }

    public void fetchStatus(String url, LoggingSubscriber<Result> observe){
        AppLogger.info("BaseGet:"+url);
        client.subscribe(api.getStatus(url),observe);
    }

    public void fetchScripts(String url, HashMap<String, String> map, LoggingSubscriber<Result<List<Script>>> observe){
        AppLogger.errorWithTag("http","获取脚本"+url);
        client.subscribe(api.getScriptList(url,map),observe);
    }

    public void fetchCardHeatInfo(String url, HashMap<String, String> map, LoggingSubscriber<Result<CardHeatInfo>> observe){
        AppLogger.errorWithTag("http","获取应用"+url);
        client.subscribe(api.getCardHeatInfo(url,map),observe);
    }

    public void getGameList(String url, HashMap<String, String> map, LoggingSubscriber<Result<List<Game>>> observe){
        AppLogger.errorWithTag("http","获取应用"+url);
        client.subscribe(api.getGameList(url,map),observe);
    }

    /**
     * Uses the raw Result type, so only the shared status fields are parsed; there is no typed
     * payload.
     */
    public void submitForm(String url, HashMap<String, String> map, LoggingSubscriber<Result> observe){
        client.subscribe(api.submitForm(url,map),observe);
    }

    public void createVipOrder(String url, HashMap<String, String> map, LoggingSubscriber<Result<MakeUserVipOrder>> observe){
        AppLogger.info("BaseGet:"+url);
        client.subscribe(api.createVipOrder(url,map),observe);
    }

    public void fetchCard(String url, HashMap<String, String> map, LoggingSubscriber<Result<Card>> observe){
        AppLogger.errorWithTag("http","获取应用"+url);
        client.subscribe(api.getCard(url,map),observe);
    }

    public void checkUpdate(String url, HashMap<String, String> map, LoggingSubscriber<Result<Update>> observe){
        AppLogger.errorWithTag("http","切换模式"+url);
        client.subscribe(api.checkUpdate(url,map),observe);
    }

    public void fetchUserInfo(String url, HashMap<String, String> map, LoggingSubscriber<Result<UserDao>> observe){
        AppLogger.info("BaseGet:"+url);
        client.subscribe(api.getUserInfo(url,map),observe);
    }

    public void fetchVipBuyList(String url, LoggingSubscriber<Result<List<UserVipBuy>>> observe){
        AppLogger.info("BaseGet:"+url);
        client.subscribe(api.getVipBuyList(url),observe);
    }


    /**
     * Unlike the other methods this one logs nothing, and it issues a POST with no fields.
     */
    public void fetchPlugList(String url, LoggingSubscriber<Result<List<LuaPlug>>> observe){

        client.subscribe(api.getPlugList(url),observe);
    }
}
