// Stands in for the cloud behind the cloud SDK, held in this process: accounts and verification
// codes, the users' homes and devices, push settings and Wi-Fi pairing. The SDK stand-in
// (TuyaHomeSdk) hands out the services below; tests and the host-side device stand-in use the
// statics. State changes at once; callbacks and listeners are told on the main looper.
package com.tuya.smart.standin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.api.ITuyaHomeChangeListener;
import com.tuya.smart.home.sdk.api.ITuyaHomeDeviceStatusListener;
import com.tuya.smart.home.sdk.api.ITuyaHomeStatusListener;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.push.PushStatusBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;

public class TuyaCloud {
    private static final String[] NOT_LOGGED_IN = {"USER_SESSION_INVALID", "Not logged in"};
    private static final String[] NO_USER = {"USER_NOT_EXIST", "No account with this name"};
    private static final String[] USER_EXISTS = {"USER_EXIST", "This account is already registered"};
    private static final String[] WRONG_PASSWORD = {"USER_PASSWD_WRONG", "Wrong password"};
    private static final String[] WRONG_CODE = {"CODE_WRONG", "Wrong verification code"};
    private static final String[] NO_HOME = {"HOME_NOT_EXIST", "No such home"};
    private static final String[] NO_DEVICE = {"DEVICE_NOT_EXIST", "No such device"};

    private static final Random random = new Random();
    // Accounts by key: the email, or the country code and phone number.
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<Long, HomeBean> homes = new LinkedHashMap<>();
    private static final Map<Long, String> homeOwners = new HashMap<>();
    private static final Map<String, DeviceBean> devices = new HashMap<>();
    private static final Map<String, Long> tokens = new HashMap<>();
    // Devices waiting for pairing, each with its mode and the network it can join: [mode, ssid, password].
    private static final Map<DeviceBean, List<Object>> waiting = new LinkedHashMap<>();
    private static final Set<ITuyaHomeChangeListener> changeListeners = new LinkedHashSet<>();
    private static final Map<Long, Set<ITuyaHomeStatusListener>> statusListeners = new HashMap<>();
    private static final Map<Long, Set<ITuyaHomeDeviceStatusListener>> deviceListeners = new HashMap<>();
    private static String current;
    private static long lastHomeId;
    private static String pushToken;
    private static boolean pushEnabled = true;

    /** Forgets every account, home, device, token and listener, and logs out. */
    public static void reset() {
        users.clear();
        passwords.clear();
        codes.clear();
        homes.clear();
        homeOwners.clear();
        devices.clear();
        tokens.clear();
        waiting.clear();
        changeListeners.clear();
        statusListeners.clear();
        deviceListeners.clear();
        current = null;
        pushToken = null;
        pushEnabled = true;
    }

    /** The last verification code sent for this account, or null. */
    public static String sentCode(String countryCode, String account) {
        return codes.get(key(countryCode, account));
    }

    /** The push token last registered, or null. */
    public static String pushToken() {
        return pushToken;
    }

    /**
     * A device that waits in this pairing mode near this network until a pairing run of that mode
     * hands it the network's name and password, and so binds it.
     */
    public static void waitForPairing(ActivatorModelEnum mode, String ssid, String password, String devId,
                                      String productId, String name, Map<String, Object> dps) {
        waiting.put(new DeviceBean(devId, productId, name, new HashMap<>(dps)), Arrays.asList(mode, ssid, password));
    }

    /** A bound device reports data points: merged into its record, its home's listeners told. */
    public static void setDps(String devId, Map<String, Object> dps) {
        DeviceBean device = devices.get(devId);
        if (device == null) {
            return;
        }
        device.getDps().putAll(dps);
        String dpStr = new JSONObject(dps).toString();
        tell(listeners(deviceListeners, homeOf(devId)), l -> l.onDeviceDpUpdate(devId, dpStr));
    }

    /** A bound device goes on or off line; its home's listeners are told. */
    public static void setOnline(String devId, boolean online) {
        DeviceBean device = devices.get(devId);
        if (device == null) {
            return;
        }
        device.setIsOnline(online);
        tell(listeners(deviceListeners, homeOf(devId)), l -> l.onDeviceStatusChanged(devId, online));
    }

    private static String key(String countryCode, String account) {
        return account.contains("@") ? account : countryCode + "-" + account;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void answer(IResultCallback callback, String[] error) {
        post(() -> {
            if (error == null) {
                callback.onSuccess();
            } else {
                callback.onError(error[0], error[1]);
            }
        });
    }

    private static void answer(ITuyaHomeResultCallback callback, String[] error, HomeBean home) {
        post(() -> {
            if (error == null) {
                callback.onSuccess(home);
            } else {
                callback.onError(error[0], error[1]);
            }
        });
    }

    private static <L> void tell(Set<L> listeners, Consumer<L> call) {
        for (L listener : new ArrayList<>(listeners)) {
            post(() -> call.accept(listener));
        }
    }

    private static <L> Set<L> listeners(Map<Long, Set<L>> byHome, long homeId) {
        return byHome.computeIfAbsent(homeId, id -> new LinkedHashSet<>());
    }

    /** What the cloud would answer for this account, password and code; null when all pass. */
    private static String[] check(String key, boolean mustExist, String password, String code) {
        if (mustExist != passwords.containsKey(key)) {
            return mustExist ? NO_USER : USER_EXISTS;
        }
        if (password != null && !password.equals(passwords.get(key))) {
            return WRONG_PASSWORD;
        }
        if (code != null && !code.equals(codes.get(key))) {
            return WRONG_CODE;
        }
        return null;
    }

    private static HomeBean copy(HomeBean home) {
        return new HomeBean(home.getHomeId(), home.getHomeStatus(), new ArrayList<>(home.getDeviceList()));
    }

    /** The logged-in user's home with this id, or null. */
    private static HomeBean ownHome(long homeId) {
        return current != null && current.equals(homeOwners.get(homeId)) ? homes.get(homeId) : null;
    }

    private static List<HomeBean> homesOf(String key) {
        List<HomeBean> list = new ArrayList<>();
        for (HomeBean home : homes.values()) {
            if (homeOwners.get(home.getHomeId()).equals(key)) {
                list.add(copy(home));
            }
        }
        return list;
    }

    private static long homeOf(String devId) {
        for (HomeBean home : homes.values()) {
            for (DeviceBean device : home.getDeviceList()) {
                if (device.getDevId().equals(devId)) {
                    return home.getHomeId();
                }
            }
        }
        return 0;
    }

    private static void removeDevice(String devId) {
        long homeId = homeOf(devId);
        homes.get(homeId).getDeviceList().remove(devices.remove(devId));
        tell(listeners(statusListeners, homeId), l -> l.onDeviceRemoved(devId));
    }

    /** Sign-in: accounts, verification codes, the logged-in user. */
    public static class Users {
        /** type 1 register (account must be new), 2 log-in, 3 reset password (account must exist). */
        public void sendVerifyCode(String countryCode, String account, int type, IResultCallback callback) {
            String key = key(countryCode, account);
            String[] error = check(key, type != 1, null, null);
            if (error == null) {
                String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
                codes.put(key, code);
                // The real cloud sends the code by SMS or email; here it only goes to the log and
                // to sentCode.
                Log.i("cloud", "verification code for " + key + ": " + code);
            }
            answer(callback, error);
        }

        /** Makes the account and logs it in. */
        public void registerAccount(String countryCode, String account, String password, String code,
                                    IResultCallback callback) {
            String key = key(countryCode, account);
            // A null code skips the code check here, and a code stays valid until a new one is
            // sent, the account is cancelled or reset runs; the real cloud requires a code and
            // lets it expire.
            String[] error = check(key, false, null, code);
            if (error == null) {
                boolean email = account.contains("@");
                users.put(key, new User(email ? account : null, email ? null : account, countryCode,
                        TimeZone.getDefault().getID()));
                passwords.put(key, password);
                current = key;
            }
            answer(callback, error);
        }

        public void loginWithEmail(String countryCode, String email, String password, ILoginCallback callback) {
            logIn(key(countryCode, email), password, null, callback);
        }

        public void loginWithPhonePassword(String countryCode, String phone, String password, ILoginCallback callback) {
            logIn(key(countryCode, phone), password, null, callback);
        }

        public void loginWithVerifyCode(String countryCode, String account, String code, ILoginCallback callback) {
            logIn(key(countryCode, account), null, code, callback);
        }

        private void logIn(String key, String password, String code, ILoginCallback callback) {
            String[] error = check(key, true, password, code);
            if (error == null) {
                current = key;
            }
            User user = users.get(key);
            post(() -> {
                if (error == null) {
                    callback.onSuccess(user);
                } else {
                    callback.onError(error[0], error[1]);
                }
            });
        }

        public void resetPassword(String countryCode, String account, String code, String newPassword,
                                  IResultCallback callback) {
            String key = key(countryCode, account);
            String[] error = check(key, true, null, code);
            if (error == null) {
                passwords.put(key, newPassword);
            }
            answer(callback, error);
        }

        public boolean isLogin() {
            return current != null;
        }

        public User getUser() {
            return current == null ? null : users.get(current);
        }

        public void logout(ILogoutCallback callback) {
            current = null;
            post(callback::onSuccess);
        }

        /** Removes the account with its homes and their devices, and logs out. */
        public void cancelAccount(IResultCallback callback) {
            String[] error = current == null ? NOT_LOGGED_IN : null;
            if (error == null) {
                for (HomeBean home : homesOf(current)) {
                    for (DeviceBean device : home.getDeviceList()) {
                        devices.remove(device.getDevId());
                    }
                    homes.remove(home.getHomeId());
                    homeOwners.remove(home.getHomeId());
                }
                users.remove(current);
                passwords.remove(current);
                codes.remove(current);
                current = null;
            }
            answer(callback, error);
        }

        public void updateTimeZone(String timezoneId, IResultCallback callback) {
            String[] error = current == null ? NOT_LOGGED_IN : null;
            if (error == null) {
                users.get(current).setTimezoneId(timezoneId);
            }
            answer(callback, error);
        }
    }

    /** The logged-in user's homes. */
    public static class HomeManager {
        public void queryHomeList(ITuyaGetHomeListCallback callback) {
            String[] error = current == null ? NOT_LOGGED_IN : null;
            List<HomeBean> list = homesOf(current);
            post(() -> {
                if (error == null) {
                    callback.onSuccess(list);
                } else {
                    callback.onError(error[0], error[1]);
                }
            });
        }

        /** The owner's new home is accepted (member status 2). */
        public void createHome(String name, double lon, double lat, String geoName, List<String> rooms,
                               ITuyaHomeResultCallback callback) {
            String[] error = current == null ? NOT_LOGGED_IN : null;
            HomeBean home = null;
            if (error == null) {
                // The name, coordinates, place name and rooms are dropped, and ids count up from 1
                // through lastHomeId, which reset leaves as it is, so the first home after a reset
                // can get id 4; the real cloud keeps those details and picks its own ids.
                home = new HomeBean(++lastHomeId, 2, new ArrayList<>());
                homes.put(home.getHomeId(), home);
                homeOwners.put(home.getHomeId(), current);
                long homeId = home.getHomeId();
                tell(changeListeners, l -> l.onHomeAdded(homeId));
                home = copy(home);
            }
            answer(callback, error, home);
        }

        public void registerTuyaHomeChangeListener(ITuyaHomeChangeListener listener) {
            changeListeners.add(listener);
        }

        public void unRegisterTuyaHomeChangeListener(ITuyaHomeChangeListener listener) {
            changeListeners.remove(listener);
        }
    }

    /** One home: its details and its listeners. */
    public static class Home {
        private final long homeId;

        public Home(long homeId) {
            this.homeId = homeId;
        }

        public void getHomeDetail(ITuyaHomeResultCallback callback) {
            HomeBean home = ownHome(homeId);
            answer(callback, home == null ? NO_HOME : null, home == null ? null : copy(home));
        }

        public void registerHomeStatusListener(ITuyaHomeStatusListener listener) {
            listeners(statusListeners, homeId).add(listener);
        }

        public void unRegisterHomeStatusListener(ITuyaHomeStatusListener listener) {
            listeners(statusListeners, homeId).remove(listener);
        }

        public void registerHomeDeviceStatusListener(ITuyaHomeDeviceStatusListener listener) {
            listeners(deviceListeners, homeId).add(listener);
        }

        public void unRegisterHomeDeviceStatusListener(ITuyaHomeDeviceStatusListener listener) {
            listeners(deviceListeners, homeId).remove(listener);
        }
    }

    /** Home membership. */
    public static class Members {
        /** Accepting sets the member status to 2; refusing drops the home. */
        public void processInvitation(long homeId, boolean accept, IResultCallback callback) {
            // Only the home's owner can answer here, since homes have no other members; in the
            // real service the invited member answers.
            HomeBean home = ownHome(homeId);
            if (home != null && accept) {
                homes.put(homeId, new HomeBean(homeId, 2, home.getDeviceList()));
            } else if (home != null) {
                homes.remove(homeId);
                homeOwners.remove(homeId);
            }
            answer(callback, home == null ? NO_HOME : null);
        }
    }

    /** The bound devices' records. */
    public static class Data {
        public DeviceBean getDeviceBean(String devId) {
            return devices.get(devId);
        }
    }

    /** One bound device: rename, remove, factory reset (which unbinds it too). */
    public static class Device implements ITuyaDevice {
        private final String devId;

        public Device(String devId) {
            this.devId = devId;
        }

        @Override
        public void renameDevice(String name, IResultCallback callback) {
            // Any bound device can be renamed, removed or reset here, whoever is logged in, or
            // with nobody logged in; the real cloud acts only on devices the user has access to.
            DeviceBean device = devices.get(devId);
            if (device != null) {
                device.setName(name);
                tell(listeners(deviceListeners, homeOf(devId)), l -> l.onDeviceInfoUpdate(devId));
            }
            answer(callback, device == null ? NO_DEVICE : null);
        }

        @Override
        public void removeDevice(IResultCallback callback) {
            boolean known = devices.containsKey(devId);
            if (known) {
                TuyaCloud.removeDevice(devId);
            }
            answer(callback, known ? null : NO_DEVICE);
        }

        @Override
        public void resetFactory(IResultCallback callback) {
            // Only unbinds here, like removeDevice, and the device does not return to the waiting
            // list, so it pairs again only after another waitForPairing; a real factory reset also
            // wipes the device and puts it back in pairing mode.
            removeDevice(callback);
        }
    }

    /** Push: the device token and the on/off setting. */
    public static class Push {
        public void registerDevice(String token, String provider, IResultCallback callback) {
            // The provider argument is ignored and the call always succeeds; the real service
            // registers the token with that push channel.
            pushToken = token;
            answer(callback, null);
        }

        public void getPushStatus(ITuyaResultCallback<PushStatusBean> callback) {
            PushStatusBean status = new PushStatusBean(pushEnabled ? "1" : "0");
            post(() -> callback.onSuccess(status));
        }

        public void setPushStatus(boolean enabled, ITuyaDataCallback<Boolean> callback) {
            pushEnabled = enabled;
            post(() -> callback.onSuccess(true));
        }
    }

    /** Wi-Fi pairing: tokens tied to a home, and pairing runs. */
    public static class Activators {
        public void getActivatorToken(long homeId, ITuyaActivatorGetToken callback) {
            String token = Long.toHexString(random.nextLong());
            boolean known = ownHome(homeId) != null;
            if (known) {
                // Tokens never expire here and serve any number of runs; real pairing tokens lapse
                // after a few minutes.
                tokens.put(token, homeId);
            }
            post(() -> {
                if (known) {
                    callback.onSuccess(token);
                } else {
                    callback.onFailure(NO_HOME[0], NO_HOME[1]);
                }
            });
        }

        public ITuyaActivator newActivator(ActivatorBuilder builder) {
            return new Activator(builder);
        }
    }

    /**
     * One pairing run: binds the first device waiting in the builder's mode whose network has the
     * builder's SSID and password to the token's home, or, with none such waiting (or an unknown
     * token), reports an error after the builder's time-out.
     */
    public static class Activator implements ITuyaActivator {
        private final ActivatorBuilder builder;
        private final Handler handler = new Handler(Looper.getMainLooper());

        public Activator(ActivatorBuilder builder) {
            this.builder = builder;
        }

        @Override
        public void start() {
            ITuyaSmartActivatorListener listener = builder.getListener();
            Long homeId = tokens.get(builder.getToken());
            DeviceBean found = null;
            List<Object> run = Arrays.asList(builder.getActivatorModel(), builder.getSsid(), builder.getPassword());
            for (Map.Entry<DeviceBean, List<Object>> entry : waiting.entrySet()) {
                if (entry.getValue().equals(run)) {
                    found = entry.getKey();
                    break;
                }
            }
            // Nothing goes over Wi-Fi: a run only matches mode, SSID and password against the
            // waiting list, all three equal; with no match or an unknown token the error fires
            // after getTimeOut() seconds, so 100 gives a delay of 100000 ms and 0 fires it at
            // once.
            if (found == null || homeId == null) {
                handler.postDelayed(() -> listener.onError("TIMEOUT", "No device found"), builder.getTimeOut() * 1000);
                return;
            }
            DeviceBean device = found;
            handler.post(() -> listener.onStep("device_find", device.getDevId()));
            handler.post(() -> listener.onStep("device_bind_success", device));
            handler.post(() -> {
                waiting.remove(device);
                homes.get(homeId).getDeviceList().add(device);
                devices.put(device.getDevId(), device);
                tell(listeners(statusListeners, homeId), l -> l.onDeviceAdded(device.getDevId()));
                listener.onActiveSuccess(device);
            });
        }

        @Override
        public void stop() {
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public void onDestroy() {
            stop();
        }
    }
}
