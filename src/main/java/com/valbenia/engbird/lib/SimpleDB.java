/*
 * Persists per-device records keyed by an address string in four separate SnappyDB databases:
 * device maps, temperature history lists, humidity history lists and history mark maps. Each
 * static method opens its named database through the application context, performs one put, get,
 * exists, del or key scan, and closes the handle in a finally block, so no connection is held
 * between calls. Store errors are caught rather than thrown: writes and deletes end without
 * effect, and reads fall back to an empty collection or false.
 */
package com.valbenia.engbird.lib;

import android.util.Log;

import com.valbenia.engbird.MainApplication;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SimpleDB {

    private static final String TAG = "SimpleDB";
    /**
     * Collects the keys of the deviceData database, which are the addresses written by saveDevice,
     * in iteration order. If iteration fails partway, the keys gathered so far are still returned.
     */
    public static ArrayList<String> getAllMacAddress() {
        DB snappyDB = null;
        ArrayList<String> list = new ArrayList<>();
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceData");
            KeyIterator keys = snappyDB.allKeysIterator();
            while (keys.hasNext()) {
                // next(1) returns an array of at most one key, and it is only called after
                // hasNext() reports another key, so index 0 is present.
                list.add(keys.next(1)[0]);
            }
            keys.close();
        } catch (SnappydbException e) {
            e.printStackTrace();
        }finally {
            try{
                // The handle stays null when open itself threw, so this check keeps close from
                // being called on nothing.
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Replaces the whole map stored under this address. A failure is only logged, so callers get
     * no signal that the write did not happen.
     */
    public static void saveDevice(String macAddress, Map<String, Object> map) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceData");
            snappyDB.put(macAddress, map);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures, including from del, are swallowed without even a stack trace, so callers cannot
     * tell whether the entry is gone.
     */
    public static void deleteDevice(String macAddress) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceData");
            snappyDB.del(macAddress);
        } catch (Exception e) {
        } finally {
            try {
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    public static Map<String, Object> getDevice(String macAddress) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceData");
            // Changes a caller makes to the returned map are not stored until the map is passed
            // back to saveDevice, since the database is closed before this method returns.
            HashMap<String, Object> hashMap = snappyDB.getObject(macAddress, HashMap.class);
            // An unknown address yields an empty map, so callers never receive null.
            if (hashMap == null) {
                return new HashMap<>();
            } else {
                return hashMap;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
        // Reached only when the read threw; a read error and an unknown address both give an empty
        // map.
        return new HashMap<>();
    }

    public static boolean isExistMacAddr(String macAddress) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceData");
            // The result is computed before the finally block closes the database, so closing does
            // not affect the returned value.
            return snappyDB.exists(macAddress);
        } catch (Exception e) {
        } finally {
            try {
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
        // false covers both an absent key and a failed lookup.
        return false;
    }

    /**
     * Stores the entire temperature history for one address, replacing any earlier list; to
     * append, a caller must read with getDeviceHistoryDataOfTemp, add, and save the full list
     * back.
     */
    public static void saveDeviceHistoryDataOfTemp(String macAddress , ArrayList<Map<String, Object>> list) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceHistoryDataOfTemp");
            snappyDB.put(macAddress, list);
        } catch (Exception e) {
        }finally {
            try{
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    public static ArrayList<Map<String, Object>> getDeviceHistoryDataOfTemp(String macAddress) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceHistoryDataOfTemp");
            // The value is read as a raw ArrayList and assigned to the generic type without a
            // check, so elements are only assumed to be maps.
            ArrayList<Map<String, Object>> tempList = snappyDB.getObject(macAddress, ArrayList.class);
            if (tempList == null) {
                return new ArrayList<>();
            } else {
                return tempList;
            }
        } catch (Exception e) {
        } finally {
            try{
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Removes the temperature history only; the device map and humidity history under the same
     * address stay.
     */
    public static void delDeviceHistoryDataOfTemp(String macAddress) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceHistoryDataOfTemp");
            snappyDB.del(macAddress);
        } catch (Exception e) {
        }finally {
            try{
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same replace-the-whole-list behavior as the temperature store, but in its own database, so
     * one address can hold both histories independently.
     */
    public static void saveDeviceHistoryDataOfHum(String macAddress , ArrayList<Map<String, Object>> list) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceHistoryDataOfHum");
            snappyDB.put(macAddress, list);
        } catch (Exception e) {
        }finally {
            try{
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list both for an unknown address and when the read throws.
     */
    public static ArrayList<Map<String, Object>> getDeviceHistoryDataOfHum(String macAddress) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceHistoryDataOfHum");
            ArrayList<Map<String, Object>> tempList = snappyDB.getObject(macAddress, ArrayList.class);
            if (tempList == null) {
                return new ArrayList<>();
            } else {
                return tempList;
            }
        } catch (Exception e) {
        } finally {
            try{
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    public static void delDeviceHistoryDataOfHum(String macAddress) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceHistoryDataOfHum");
            snappyDB.del(macAddress);
        } catch (Exception e) {
        }finally {
            try{
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed write logs a fixed debug message without the exception itself.
     */
    public static void saveDeviceHistoryMarkData(String macAddress, Map<String, String> map) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceHistoryMarkData");
            snappyDB.put(macAddress, map);
        } catch (Exception e) {
            Log.d(TAG, "saveDeviceHistoryMarkData: ");
        }finally {
            try{
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
    }

    public static Map<String, String> getDeviceHistoryMarkData(String macAddress) {
        DB snappyDB = null;
        try {
            snappyDB = DBFactory.open(MainApplication.getContext(), "deviceHistoryMarkData");
            // Read as a raw HashMap and assigned without a check, so values are only assumed to be
            // strings.
            Map<String, String> data = snappyDB.getObject(macAddress, HashMap.class);
            if (data == null) {
                return new HashMap<>();
            }
            return data;
        } catch (Exception e) {
            Log.d(TAG, "getDeviceHistoryMarkData: ");
        }finally {
            try{
                if (snappyDB != null) {
                    snappyDB.close();
                }
            } catch (SnappydbException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception; the caller sees the same empty map as for an address
        // with no marks.
        return new HashMap<>();
    }

}
