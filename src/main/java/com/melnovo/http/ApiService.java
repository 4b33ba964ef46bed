package com.melnovo.http;

import http.annotations.l;
import http.annotations.t;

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
    @c.p.d_2
    @l
    d.b_2<Result<UserDao>> getUserInfo(@t String url, @c.p.c_2 HashMap<String, String> map);

    @c.p.d_2
    @l
    d.b_2<Result<Update>> checkUpdate(@t String url, @c.p.c_2 HashMap<String, String> map);
    //单条认证信息
    @c.p.d_2
    @l
    d.b_2<Result<Card>> getCard(@t String url, @c.p.c_2 HashMap<String, String> map);
    //认证信息热度
    @c.p.d_2
    @l
    d.b_2<Result<CardHeatInfo>> getCardHeatInfo(@t String url, @c.p.c_2 HashMap<String, String> map);

    @c.p.d_2
    @l
    d.b_2<Result<List<Game>>> getGameList(@t String url, @c.p.c_2 HashMap<String, String> map);
    //脚本库
    @c.p.d_2
    @l
    d.b_2<Result<List<Script>>> getScriptList(@t String url, @c.p.c_2 HashMap<String, String> map);

    @c.p.d_2
    @l
    d.b_2<Result> submitForm(@t String url, @c.p.c_2 HashMap<String, String> map);

    @c.p.d_2
    @l
    d.b_2<Result<MakeUserVipOrder>> createVipOrder(@t String url, @c.p.c_2 HashMap<String, String> map);

    @c.p.e
    d.b_2<Result> getStatus(@t String url);

    @l
    d.b_2<Result<List<LuaPlug>>> getPlugList(@t String url);

    @c.p.e
    d.b_2<Result<List<UserVipBuy>>> getVipBuyList(@t String url);


}
