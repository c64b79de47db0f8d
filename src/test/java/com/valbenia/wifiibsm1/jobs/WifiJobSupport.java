/*
 * Helpers for the Robolectric job tests that drive the Tuya SDK against TuyaCloud and read results
 * back without writing callback classes. Each SDK call takes a proxy from callback() that records
 * what arrives into a list. An idle() follows each call so that anything queued on the main looper
 * runs before the list is read. Tests call logIn() before home() or bind(). bind() gets its home
 * from home() and passes the token it is given on to the activator.
 */
package com.valbenia.wifiibsm1.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.github.kevinsawicki.http.HttpRequest;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;
import com.tuya.smart.standin.TuyaCloud;
import com.valbenia.standin.WifiDeviceStandIn;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Set-up through the cloud stand-in for the Wi-Fi job tests: an account, its home, bound devices. */
final class WifiJobSupport {
    static final String PID = "uhfbevmti9jwoymb";
    static final String PID2 = "rr7zfyzr9o0escuq";

    /** The device list's host pings answered by this factory (or refused), never by the network. */
    static void pings(HttpRequest.ConnectionFactory factory) {
        // A null factory installs one that throws IOException for every URL, with or without a
        // proxy, so any HttpRequest made during a test fails as offline instead of reaching the
        // network.
        HttpRequest.setConnectionFactory(factory != null ? factory : new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws IOException {
                throw new IOException("offline");
            }

            public HttpURLConnection create(URL url, java.net.Proxy proxy) throws IOException {
                throw new IOException("offline");
            }
        });
    }

    static void idle(int seconds) {
        // Runs every main-looper task due within the given seconds and moves the fake clock on by
        // that much; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** An interface whose calls put their first argument (or true) into got. */
    @SuppressWarnings("unchecked")
    static <T> T callback(Class<T> type, List<Object> got) {
        // Only methods whose names start with "on" record: true when there are no arguments,
        // otherwise just the first argument, so a two-argument failure callback records only its
        // first value. Every call on the proxy returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            if (m.getName().startsWith("on")) {
                got.add(args == null || args.length == 0 ? true : args[0]);
            }
            return null;
        });
    }

    /** Registers the account with a sent code, which logs it in. */
    static void logIn(String countryCode, String account) {
        List<Object> got = new ArrayList<>();
        TuyaHomeSdk.getUserInstance().sendVerifyCode(countryCode, account, 1, callback(IResultCallback.class, got));
        idle(0);
        // Registration uses whatever code TuyaCloud.sentCode reports for this country and account,
        // with a fixed password; both results go into the same list and are never checked.
        TuyaHomeSdk.getUserInstance().registerAccount(countryCode, account, "secret1",
                TuyaCloud.sentCode(countryCode, account), callback(IResultCallback.class, got));
        idle(0);
    }

    /** The user's homes. */
    @SuppressWarnings("unchecked")
    static List<HomeBean> homes() {
        List<Object> got = new ArrayList<>();
        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(callback(ITuyaGetHomeListCallback.class, got));
        idle(0);
        // If nothing was recorded, get(0) throws; if a non-list value such as a failure's first
        // argument was recorded, the cast throws ClassCastException.
        return (List<HomeBean>) got.get(0);
    }

    /** The user's first home, made when there is none. */
    static long home() {
        // The created home is found by querying again, not through createHome's callback, whose
        // recorded values are discarded; the only idle() after createHome is the one inside the
        // second homes() call.
        if (homes().isEmpty()) {
            TuyaHomeSdk.getHomeManagerInstance().createHome("home", 0, 0, null, new ArrayList<>(),
                    callback(ITuyaHomeResultCallback.class, new ArrayList<>()));
        }
        return homes().get(0).getHomeId();
    }

    static Map<String, Object> dps(Object... keysAndValues) {
        Map<String, Object> dps = new HashMap<>();
        // Pairs are read in order, e.g. dps("19", "f", "107", 7000) gives {19=f, 107=7000}. An odd
        // count throws ArrayIndexOutOfBoundsException on the last key, a non-String key throws
        // ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dps.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dps;
    }

    /** A device waiting in EZ mode near "Home", bound to the user's home by a pairing run on that network. */
    static WifiDeviceStandIn bind(String devId, String productId, Map<String, Object> dps) {
        WifiDeviceStandIn device = new WifiDeviceStandIn(devId, productId, "Grill " + devId, dps);
        // The device waits for SSID "Home" with password "secret12", the same pair the activator
        // below sends.
        device.enterEzMode("Home", "secret12");
        List<Object> token = new ArrayList<>();
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(home(), callback(ITuyaActivatorGetToken.class, token));
        idle(0);
        // The token recorded by getActivatorToken is cast to String and used in an EZ-mode run
        // with timeout 100 and a listener whose results are discarded. A single idle(0) is all the
        // pairing is given before the device is returned.
        TuyaHomeSdk.getActivatorInstance().newActivator(new ActivatorBuilder().setToken((String) token.get(0))
                .setSsid("Home").setPassword("secret12").setActivatorModel(ActivatorModelEnum.TY_EZ).setTimeOut(100)
                .setListener(callback(ITuyaSmartActivatorListener.class, new ArrayList<>()))).start();
        idle(0);
        return device;
    }

    static String next(Activity from) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        // Consumes the next started activity from the shadow's queue and returns its class name,
        // or null when none was started; it assumes the intent names a component.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
