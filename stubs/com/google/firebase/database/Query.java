// Stand-in for Firebase's Query: reads the in-process tree of FirebaseDatabase, ordered by key or
// by a child's value, from startAt (inclusive), first limitToFirst entries.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private String orderByChild;
    private String startAt;
    private int limit = Integer.MAX_VALUE;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderByChild = orderByChild;
        query.startAt = startAt;
        query.limit = limit;
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderByChild = null;
        return query;
    }

    public Query orderByChild(String child) {
        Query query = copy();
        query.orderByChild = child;
        return query;
    }

    public Query startAt(String value) {
        Query query = copy();
        query.startAt = value;
        return query;
    }

    /**
     * Any count is kept, and zero gives an empty result, whereas Firebase throws
     * IllegalArgumentException for a limit below one.
     */
    public Query limitToFirst(int count) {
        Query query = copy();
        query.limit = count;
        return query;
    }

    public Task<DataSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    /** Delivered once, on the main thread, after this call returns. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.mainThread.post(() -> listener.onDataChange(snapshot()));
    }

    /** Delivered now and after every write that changes the data at this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.listeners.remove(listener);
    }

    /**
     * Keys and child values compare as plain strings here, so "10" sorts before "9"; Firebase puts
     * keys that parse as 32-bit integers first in numeric order and orders child values by type,
     * with numbers compared numerically.
     */
    private String orderValue(Map.Entry<String, Object> entry) {
        if (orderByChild == null) {
            return entry.getKey();
        }
        Object value = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get(orderByChild) : null;
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object value = database.read(path);
        if (value instanceof Map) {
            List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
            entries.sort(Comparator.comparing(this::orderValue, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                    .thenComparing(Map.Entry::getKey));
            Map<String, Object> selected = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : entries) {
                String order = orderValue(entry);
                boolean fromStart = startAt == null || (order != null && order.compareTo(startAt) >= 0);
                if (fromStart && selected.size() < limit) {
                    selected.put(entry.getKey(), entry.getValue());
                }
            }
            value = selected.isEmpty() ? null : selected;
        }
        return new DataSnapshot(FirebaseDatabase.lastKey(path), value);
    }
}
