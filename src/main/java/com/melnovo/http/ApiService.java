/*
 * Declares the Retrofit endpoints that ApiClient calls; every method takes its target through @Url
 * instead of a fixed path, and each returns an RxJava Observable that performs the request when
 * subscribed. Methods marked @FormUrlEncoded send each map entry as a url-encoded form field,
 * while getStatus and getVipBuyList are bodiless GETs.
 */
package com.melnovo.http;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;
import rx.Observable;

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

public interface ApiService {
    /**
     * Gson fills the generic payload of Result from the response body, using the type argument
     * declared here.
     */
    @FormUrlEncoded
    @POST
    Observable<Result<UserDao>> getUserInfo(@Url String url, @FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST
    Observable<Result<Update>> checkUpdate(@Url String url, @FieldMap HashMap<String, String> map);
    //单条认证信息
    @FormUrlEncoded
    @POST
    Observable<Result<Card>> getCard(@Url String url, @FieldMap HashMap<String, String> map);
    //认证信息热度
    @FormUrlEncoded
    @POST
    Observable<Result<CardHeatInfo>> getCardHeatInfo(@Url String url, @FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST
    Observable<Result<List<Game>>> getGameList(@Url String url, @FieldMap HashMap<String, String> map);
    //脚本库
    @FormUrlEncoded
    @POST
    Observable<Result<List<Script>>> getScriptList(@Url String url, @FieldMap HashMap<String, String> map);

    /**
     * Raw Result carries no generic payload type, so the reply is parsed only for its shared
     * fields.
     */
    @FormUrlEncoded
    @POST
    Observable<Result> submitForm(@Url String url, @FieldMap HashMap<String, String> map);

    @FormUrlEncoded
    @POST
    Observable<Result<MakeUserVipOrder>> createVipOrder(@Url String url, @FieldMap HashMap<String, String> map);

    @GET
    Observable<Result> getStatus(@Url String url);

    @POST
    Observable<Result<List<LuaPlug>>> getPlugList(@Url String url);

    @GET
    Observable<Result<List<UserVipBuy>>> getVipBuyList(@Url String url);


}
