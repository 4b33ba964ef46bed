/*
 * Finds an IPv4 address of this device by walking all network interfaces and skipping those that
 * are down or loopback. An interface whose name starts with wlan ends the search at once;
 * otherwise the first qualifying address seen is kept.
 */
package app.util;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * LAN address of this device.
 */
public class NetUtil {

    /**
     * The first IPv4 address of an up, non-loopback interface (Wi-Fi preferred);
     * "127.0.0.1" when there is none.
     */
    public static String getLocalIp(Context context) {
        String found = null;
        try {
            // getNetworkInterfaces can return null, which Collections.list turns into a
            // NullPointerException. The catch below handles that and socket errors alike,
            // returning whatever was found so far.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        // A Wi-Fi interface wins even when another interface came first, so a
                        // cellular address seen earlier is dropped in favour of the Wi-Fi one.
                        if (ni.getName().startsWith("wlan")) {
                            return addr.getHostAddress();
                        }
                        if (found == null) {
                            found = addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            e.printStackTrace();
        }
        return found == null ? "127.0.0.1" : found;
    }
}
