package com.melnovo.aplug;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import com.google.gson.Gson;
import com.melnovo.http.dao.Script;
import com.melnovo.server.CmdAccessibilityService;
import com.melnovo.server.lua.LogManager;
import com.melnovo.server.lua.LuaWorker;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Store tests' host part: the backend stand-in's scripts, overlay grant and a connected accessibility service, the app log. */
public final class StoreHost {
    public static final List<String> log = new CopyOnWriteArrayList<>();

    public static Script script(String id) throws Exception {
        AppTestSupport.backend();
        for (Script s : new Gson().fromJson(new FileReader("stubs/backend/data/scripts.json"), Script[].class)) {
            if (s.getId().equals(id)) return s;
        }
        return null;
    }

    public static void enableRun() throws Exception {
        Field card = CardActivator.class.getDeclaredField("instance");
        card.setAccessible(true);
        card.set(null, null);
        ShadowSettings.setCanDrawOverlays(true);
        CmdAccessibilityService service = Robolectric.setupService(CmdAccessibilityService.class);
        Class<?> conn = Class.forName("android.accessibilityservice.IAccessibilityServiceConnection");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        Object proxy = Proxy.newProxyInstance(conn.getClassLoader(), new Class[]{conn}, (p, m, a) -> m.getName().equals("getServiceInfo") ? info
                : m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == long.class ? (Object) 0L : null);
        Field id = AccessibilityService.class.getDeclaredField("mConnectionId");
        id.setAccessible(true);
        id.setInt(service, 4242);
        Class.forName("android.view.accessibility.AccessibilityInteractionClient")
                .getMethod("addConnection", int.class, conn, boolean.class).invoke(null, id.getInt(service), proxy, false);
        Method connected = CmdAccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        log.clear();
        LogManager.getInstance().setLogChangeListener(new LogManager.LogChangeListener() {
            public void onAdd(String msg) { log.add(msg); }
            public void onClear() { }
        });
    }

    public static boolean logged(String line, long ms) {
        return AppTestSupport.waitFor(() -> log.contains(line), ms);
    }

    public static void stopRun() {
        if (LuaWorker.getInstance().isRuning()) LuaWorker.getInstance().stop();
    }
}
