/*
 * Runs every ApiClient job against the backend that setUp prepares and checks the parsed Result
 * each job hands to its callback. Rec records the data or error a ResultCallback receives, and
 * whether it arrived on the main looper; await() blocks until one of them has arrived. The tests
 * cover successful answers, error codes delivered through onError with a toast, a forced logout
 * that delivers nothing, a refused connection, and the headers ApiHeaderInterceptor adds for each
 * login and VIP state.
 */
package com.melnovo.http;

import static com.melnovo.aplug.AppTestSupport.backend;
import static com.melnovo.aplug.AppTestSupport.waitFor;
import static org.junit.Assert.*;

import android.os.Looper;

import app.util.AppInfo;

import com.melnovo.aplug.AppTestBase;
import com.melnovo.aplug.SpaceF;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.common.http.ApiHeaderInterceptor;
import com.melnovo.http.dao.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.*;

public class ApiClientTest extends AppTestBase {
    private final ApiClient api = ApiClient.getInstance();

    /**
     * Lets a test block on an asynchronous call. onData and onError both go through end(), so
     * either outcome sets done, and await() fails the test if nothing arrives within 15 seconds or
     * if the callback ran off the main thread.
     */
    static class Rec<T extends Result> extends ResultCallback<T> {
        T data;
        Throwable error;
        boolean done, onMain;

        @Override
        public void onData(T result) {
            data = result;
            end();
        }

        @Override
        public void onError(Throwable e) {
            // Calls the base class first so its own handling stays in place; this class only
            // records the error on top of it.
            super.onError(e);
            error = e;
            end();
        }

        private void end() {
            // Taken at delivery time, so await() checks the thread the callback used rather than
            // the test thread.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }

        Rec<T> await() {
            assertTrue(waitFor(() -> done, 15000));
            assertTrue(onMain);
            return this;
        }
    }

    /**
     * Builds a parameter map from alternating keys and values, so map("gid", "2") gives {gid=2}.
     * An empty call gives an empty map, and an odd count would fail on kv[i + 1].
     */
    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    @Before
    public void setUp() throws Exception {
        // Prepares the backend before each test, and loginOut makes every test start logged out,
        // so no token header is sent unless the test logs in itself.
        backend();
        UserManager.getUserManager().loginOut();
    }

    @Test
    public void eachJobDeliversTheStandInAnswerOnTheMainThread() {
        // File URLs in the answers are expected to be absolute and built from ApiUrls.baseUrl, so
        // the asserts below prefix it.
        String base = ApiUrls.baseUrl;
        Rec<Result<Update>> update = new Rec<>();
        api.checkUpdate(ApiUrls.mainAppUrl, map(), update);
        assertEquals(1, update.await().data.getData().getV());
        assertEquals(base + "files/update/aplug.apk", update.data.getData().getFile());

        Rec<Result<List<Game>>> games = new Rec<>();
        api.getGameList(ApiUrls.gameUrl, map(), games);
        List<Game> gameList = games.await().data.getData();
        assertEquals("方块消除,钓鱼达人", gameList.get(0).getName() + "," + gameList.get(1).getName());
        assertEquals(base + "files/img/game2.png", gameList.get(1).getImg());

        Rec<Result<List<Script>>> scripts = new Rec<>();
        api.fetchScripts(ApiUrls.applyUrl, map("gid", "2", "offset", "0", "limit", "40"), scripts);
        List<Script> byGame = scripts.await().data.getData();
        assertEquals(1, byGame.size());
        assertEquals("自动钓鱼", byGame.get(0).getName());
        assertEquals(base + "files/scripts/102.nsp", byGame.get(0).getFilePath());

        Rec<Result> report = new Rec<>();
        // Reporting a download for appid 101 must raise that script's start count, which the fetch
        // right after reads back. The assert only requires at least 1, not an exact number.
        api.submitForm(ApiUrls.applyUrl, map("appid", "101", "time", "1700000000", "line", "1", "download", "1"), report);
        assertEquals("已记录", report.await().data.getMsg());
        Rec<Result<List<Script>>> one = new Rec<>();
        api.fetchScripts(ApiUrls.applyUrl, map("appid", "101"), one);
        int started = one.await().data.getData().get(0).getStart_num();
        assertTrue(started >= 1);

        Rec<Result<List<LuaPlug>>> plugs = new Rec<>();
        // Two plugin names are requested in the query string, and only the known one comes back,
        // so an unknown name is dropped rather than failing the whole list.
        api.fetchPlugList(ApiUrls.plugUrl + "?name=strutil,missing", plugs);
        List<LuaPlug> plugList = plugs.await().data.getData();
        assertEquals(1, plugList.size());
        assertEquals(base + "files/plugins/strutil_1.1.lua", plugList.get(0).getVersionList().get(0).getFile());

        Rec<Result<List<UserVipBuy>>> plans = new Rec<>();
        api.fetchVipBuyList(ApiUrls.vipUrl, plans);
        List<UserVipBuy> planList = plans.await().data.getData();
        assertEquals("季度VIP 40.00", planList.get(1).getName() + " " + planList.get(1).getMoney());

        Rec<Result<UserDao>> dev = new Rec<>();
        // The developer login yields the token that the user-info and order calls reuse, so these
        // steps must stay in this order.
        api.fetchUserInfo(ApiUrls.devLoginUrl, map("name", "dev1", "pwd", "devpass1"), dev);
        UserDao user = dev.await().data.getData();
        assertEquals("dev1", user.getName());
        Rec<Result<UserDao>> info = new Rec<>();
        api.fetchUserInfo(ApiUrls.userInfoUrl, map("token", user.getToken()), info);
        assertEquals(user.getName(), info.await().data.getData().getName());

        Rec<Result<MakeUserVipOrder>> order = new Rec<>();
        api.createVipOrder(ApiUrls.vipOrderUrl, map("token", user.getToken(), "vipId", "3", "payType", "2"), order);
        MakeUserVipOrder pay = order.await().data.getData();
        assertEquals("wx-stand-in/1900000000", pay.getAppid() + "/" + pay.getPartnerid());
        // Only the length of the sign is checked, not its value.
        assertTrue(pay.getPrepayid().startsWith("wx") && pay.getSign().length() == 32);

        Rec<Result<CardHeatInfo>> free = new Rec<>();
        // An empty card number with apply_id 101 must report the script as free; the same call for
        // 102 in the next test ends in an error instead.
        api.fetchCardHeatInfo(ApiUrls.cardInfoUrl, map("apply_id", "101", "number", "", "bit", "u"), free);
        assertEquals(1, free.await().data.getData().getIsFree());
    }

    @Test
    public void resultCallbackSplitsCodesAndFailedConnections() {
        Rec<Result<Card>> card = new Rec<>();
        api.fetchCard(ApiUrls.cardUrl, map("gid", "", "apply_id", "102", "number", "ABCD", "uuid", "u"), card);
        // An error code in the answer arrives through onError carrying the server's message,
        // leaves data null, and shows the same text as a toast.
        assertEquals("激活码无效", card.await().error.getMessage());
        assertNull(card.data);
        assertTrue(ShadowToast.showedToast("激活码无效"));

        Rec<Result<CardHeatInfo>> paid = new Rec<>();
        api.fetchCardHeatInfo(ApiUrls.cardInfoUrl, map("apply_id", "102", "number", "", "bit", "u"), paid);
        assertEquals("授权校验未通过", paid.await().error.getMessage());

        UserDao stale = new UserDao();
        stale.setToken("stale");
        // Logging in with a token the backend does not accept makes the user-info call end in a
        // forced logout. The test waits for isLogin to turn false, checks that neither callback
        // method ran, and checks the logout toast.
        UserManager.getUserManager().login(stale);
        Rec<Result<UserDao>> info = new Rec<>();
        api.fetchUserInfo(ApiUrls.userInfoUrl, map("token", "stale"), info);
        assertTrue(waitFor(() -> !UserManager.getUserManager().isLogin(), 15000));
        assertFalse(info.done);
        assertEquals("其他设备登陆了此账号,自动退出!", ShadowToast.getTextOfLatestToast());

        Rec<Result> down = new Rec<>();
        // Port 1 on the local host is expected to refuse the connection, so the error is an
        // IOException and the toast text starts with the fetch-failure prefix.
        api.fetchStatus("http://127.0.0.1:1/api/node/getSmsCode", down);
        assertTrue(down.await().error instanceof IOException);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("获取异常"));
    }

    @Test
    public void headersCarryVersionAndTokenOnlyForVip() throws Exception {
        Request[] seen = new Request[1];
        // A second interceptor, placed after ApiHeaderInterceptor, captures the request that
        // interceptor produced and answers an empty 200 itself. No network is used, and seen[0]
        // always holds the headers of the latest call.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new ApiHeaderInterceptor()).addInterceptor(chain -> {
            seen[0] = chain.request();
            return new Response.Builder().request(seen[0]).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.get("text/plain"), "")).build();
        }).build();
        Request request = new Request.Builder().url(ApiUrls.gameUrl).build();
        // The ver header must equal the app's version code as a string.
        String ver = "" + AppInfo.getVersionCode(SpaceF.instance);

        client.newCall(request).execute();
        assertEquals(ver, seen[0].header("ver"));
        assertNull(seen[0].header("token"));

        UserDao user = new UserDao();
        user.setToken("tk1");
        // A logged-in user without VIP still gets neither token nor vipseed. Only after
        // setIs_vip(1) and a fresh login do both appear: vipseed is 13 digits, a bar, then 36 hex
        // or dash characters. ver is present in every case.
        UserManager.getUserManager().login(user);
        client.newCall(request).execute();
        assertNull(seen[0].header("token"));
        assertNull(seen[0].header("vipseed"));

        user.setIs_vip(1);
        UserManager.getUserManager().login(user);
        client.newCall(request).execute();
        assertEquals("tk1", seen[0].header("token"));
        assertTrue(seen[0].header("vipseed").matches("\\d{13}\\|[0-9a-f-]{36}"));
        assertEquals(ver, seen[0].header("ver"));
    }
}
