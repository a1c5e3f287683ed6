package com.prirovan.connector.sdk.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Text of an SDK object with all its fields, for toString and the logs, e.g.
 * {@code User{id="42", login_alias="anna"}}. Fields of superclasses are included, static ones
 * left out. SDK objects in fields are printed the same way (an object met again on the way down
 * is shown as {@code Name{...}}); other objects by their own toString. Values of fields whose name
 * says secret or password are masked.
 */
public class ModelPrinter {

    private static final String SDK_PACKAGE = "com.prirovan.connector.sdk.";
    private static final int MAX_DEPTH = 8;

    private ModelPrinter() {
    }

    public static String printCompleteObject(Object object) {
        StringBuilder builder = new StringBuilder();
        Set<Object> path = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        if (object == null) {
            builder.append("null");
        } else {
            appendFields(builder, object, path, 0);
        }
        return builder.toString();
    }

    private static void appendValue(StringBuilder builder, Object value, Set<Object> path, int depth) {
        if (value == null) {
            builder.append("null");
        } else if (value instanceof CharSequence) {
            builder.append('"').append(value).append('"');
        } else if (value instanceof Enum) {
            builder.append(((Enum<?>) value).name());
        } else if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            builder.append(value);
        } else if (value.getClass().isArray()) {
            builder.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                appendValue(builder, Array.get(value, i), path, depth + 1);
            }
            builder.append(']');
        } else if (value instanceof Collection) {
            builder.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    builder.append(", ");
                }
                first = false;
                appendValue(builder, item, path, depth + 1);
            }
            builder.append(']');
        } else if (value instanceof Map) {
            builder.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    builder.append(", ");
                }
                first = false;
                appendValue(builder, entry.getKey(), path, depth + 1);
                builder.append('=');
                appendValue(builder, entry.getValue(), path, depth + 1);
            }
            builder.append('}');
        } else if (value.getClass().getName().startsWith(SDK_PACKAGE)) {
            appendFields(builder, value, path, depth);
        } else {
            builder.append(value);
        }
    }

    private static void appendFields(StringBuilder builder, Object object, Set<Object> path, int depth) {
        String name = object.getClass().getSimpleName();
        if (name.isEmpty()) {
            name = object.getClass().getName().substring(object.getClass().getName().lastIndexOf('.') + 1);
        }
        if (depth > MAX_DEPTH || !path.add(object)) {
            builder.append(name).append("{...}");
            return;
        }

        builder.append(name).append('{');
        boolean first = true;
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                if (!first) {
                    builder.append(", ");
                }
                first = false;
                builder.append(field.getName()).append('=');
                try {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    if (value != null && isConfidential(field.getName())) {
                        builder.append("***");
                    } else {
                        appendValue(builder, value, path, depth + 1);
                    }
                } catch (IllegalAccessException | RuntimeException e) {
                    builder.append('?');
                }
            }
        }
        builder.append('}');
        path.remove(object);
    }

    private static boolean isConfidential(String fieldName) {
        String lower = fieldName.toLowerCase(Locale.ROOT);
        return lower.contains("secret") || lower.contains("password");
    }
}
