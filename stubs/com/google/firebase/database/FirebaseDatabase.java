// Stand-in for Firebase's Realtime Database client and server (not served by any registry here):
// one in-process tree of string-keyed maps with string leaves, shared through getInstance().
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>();
    final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();
    final Handler mainThread = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The tree lives in this process, so there is no disk cache to turn on. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** A copy of the node at path, children in key order; null when it is missing or empty. */
    Object read(String path) {
        return copy(at(root, path));
    }

    /** Sets the node at path (null removes it) and calls back each listener whose data changed. */
    @SuppressWarnings("unchecked")
    void write(String path, Object value) {
        Map<ValueEventListener, Object> before = new LinkedHashMap<>();
        listeners.forEach((listener, query) -> before.put(listener, read(query.path)));
        String[] keys = segments(path);
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        Object copied = copy(value);
        if (copied == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], copied);
        }
        before.forEach((listener, old) -> {
            Query query = listeners.get(listener);
            if (!Objects.equals(old, read(query.path))) {
                mainThread.post(() -> listener.onDataChange(query.snapshot()));
            }
        });
    }

    void listen(Query query, ValueEventListener listener) {
        listeners.put(listener, query);
        mainThread.post(() -> listener.onDataChange(query.snapshot()));
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/+");
    }

    /** The node at path below node, or null where a step is missing. */
    static Object at(Object node, String path) {
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** The last key of path; null for the root. */
    static String lastKey(String path) {
        String[] keys = segments(path);
        return keys.length == 0 ? null : keys[keys.length - 1];
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copied = new TreeMap<>();
        ((Map<?, ?>) node).forEach((key, value) -> {
            Object child = copy(value);
            if (child != null) {
                copied.put(key.toString(), child);
            }
        });
        return copied.isEmpty() ? null : copied;
    }
}
