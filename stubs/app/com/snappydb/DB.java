// Stand-in for SnappyDB's DB: a key-value store kept as one Java-serialized sorted map per file;
// every operation reads the file and every change writes it back, so data survives close/open.
package com.snappydb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DB {
    private static final Object LOCK = new Object();
    private final File file;

    DB(File file) {
        this.file = file;
    }

    @SuppressWarnings("unchecked")
    private TreeMap<String, Object> load() throws SnappydbException {
        if (!file.exists()) {
            return new TreeMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (TreeMap<String, Object>) in.readObject();
        } catch (Exception e) {
            throw new SnappydbException("read " + file, e);
        }
    }

    /** Serialized whole before the file is touched, so a failed write leaves the store as it was. */
    private void save(TreeMap<String, Object> map) throws SnappydbException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes);
             FileOutputStream target = new FileOutputStream(file, false)) {
            out.writeObject(map);
            out.flush();
            target.write(bytes.toByteArray());
        } catch (Exception e) {
            throw new SnappydbException("write " + file, e);
        }
    }

    public void put(String key, Object value) throws SnappydbException {
        synchronized (LOCK) {
            TreeMap<String, Object> map = load();
            // Maps are kept by their content, whatever class holds them.
            map.put(key, value instanceof Map ? new HashMap<>((Map<?, ?>) value) : value);
            // The whole map goes through Java serialization, so every value must be Serializable
            // here; SnappyDB serializes objects with Kryo and does not require that.
            save(map);
        }
    }

    /** The stored value, or null when the key is absent. */
    public <T> T getObject(String key, Class<T> className) throws SnappydbException {
        synchronized (LOCK) {
            // SnappyDB itself throws SnappydbException for an absent key; this stub returns null
            // instead.
            return className.cast(load().get(key));
        }
    }

    public boolean exists(String key) throws SnappydbException {
        synchronized (LOCK) {
            return load().containsKey(key);
        }
    }

    public void del(String key) throws SnappydbException {
        synchronized (LOCK) {
            TreeMap<String, Object> map = load();
            map.remove(key);
            save(map);
        }
    }

    public KeyIterator allKeysIterator() throws SnappydbException {
        synchronized (LOCK) {
            return new KeyIterator(new ArrayList<>(load().keySet()));
        }
    }

    /**
     * Does nothing here; SnappyDB's close shuts its LevelDB store.
     */
    public void close() throws SnappydbException {
    }
}
