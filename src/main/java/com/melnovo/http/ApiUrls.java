/*
 * Holds the backend base address and the endpoint URLs built from it by string concatenation.
 */
package com.melnovo.http;

public class ApiUrls {
    // System property "aplug.baseUrl" (read once, before the URLs below) points runs and tests at another backend.
    public static String baseUrl = System.getProperty("aplug.baseUrl", "http://backend.example/");
    //首页信息
    public static String mainAppUrl=baseUrl+"api/main/app";
    //首页游戏列表
    public static String gameUrl=baseUrl+"api/game";
    //申请
    public static String applyUrl=baseUrl+"api/apply";
    //校验授权码
    public static String cardUrl=baseUrl+"api/card";
    //认证信息
    public static String cardInfoUrl=baseUrl+"api/card/info";
    //我的插件
    public static String plugUrl=baseUrl+"api/plug";
    //获取验证码
    public static String getCodeUrl=baseUrl+"api/node/getCode";
    //获取验证码
    public static String smsCodeUrl=baseUrl+"api/node/getSmsCode";
    //登录
    public static String loginUrl=baseUrl+"api/node/login";
    //开发登录
    public static String devLoginUrl=baseUrl+"api/node/devLogin";
    //用户信息
    public static String userInfoUrl=baseUrl+"api/node/userInfo";

    public static String vipUrl=baseUrl+"api/node/vip";

    public static String vipOrderUrl=baseUrl+"api/node/vipOrder";

    public static String cardOrderUrl=baseUrl+"api/node/cardOrder";
}
