// Stand-in for Firebase's DataSnapshot: an immutable copy of one node of the in-process tree.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.lastKey(path), FirebaseDatabase.at(value, path));
    }

    /** In the order of the query that made this snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((childKey, childValue) -> children.add(new DataSnapshot(childKey.toString(), childValue)));
        }
        return children;
    }

    public Object getValue() {
        return value;
    }

    /** Fills a new instance through its no-argument constructor, one field per child key. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null || valueType.isInstance(value)) {
            return valueType.cast(value);
        }
        try {
            // Unlike Firebase, which maps through public fields and setters and converts numbers
            // and nested maps, this stub writes each declared field of the class directly, private
            // ones included, with no conversion.
            T bean = valueType.getDeclaredConstructor().newInstance();
            for (Field field : valueType.getDeclaredFields()) {
                Object childValue = ((Map<?, ?>) value).get(field.getName());
                if (childValue != null && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(bean, childValue);
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot fill " + valueType.getName(), e);
        }
    }
}
