// Part of the stand-in for the Firebase Realtime Database SDK (not served by any registry): maps
// Java values to the plain JSON tree (Map / String / Long / Double / Boolean) and back, as the
// SDK's class mapper does: bean properties by getter / setter name ("getIsDeleted" -> "isDeleted")
// and public fields, @Exclude honoured, null leaves the property out, ServerValue.TIMESTAMP becomes
// the write's time. Gson converts values into generic types (List<X>, Map<String, X>).
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocalValues {

    private static final Gson GSON = new Gson();

    private LocalValues() {
    }

    // ---- Java -> plain tree ----

    static Object toPlain(Object value, long now) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Character) return String.valueOf(value);
        if (value instanceof Number) return normalizeNumber((Number) value);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return now;
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object v = toPlain(e.getValue(), now);
                // Any key type is accepted here and turned into a string with String.valueOf,
                // unlike the SDK, which throws a DatabaseException for a map with non-string keys.
                if (v != null) out.put(String.valueOf(e.getKey()), v);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Collection) return indexMap(new ArrayList<Object>((Collection<?>) value), now);
        // Arrays are stored here as index-keyed maps, like lists, unlike the SDK, which throws a
        // DatabaseException asking for a List instead.
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
            return indexMap(list, now);
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        return beanToPlain(value, now);
    }

    private static Object indexMap(List<Object> list, long now) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            Object v = toPlain(list.get(i), now);
            if (v != null) out.put(String.valueOf(i), v);
        }
        return out.isEmpty() ? null : out;
    }

    private static Object beanToPlain(Object bean, long now) {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            for (Method m : bean.getClass().getMethods()) {
                String name = getterName(m);
                if (name == null) continue;
                Object v = toPlain(m.invoke(bean), now);
                if (v != null) out.put(name, v);
            }
            for (Field f : bean.getClass().getFields()) {
                if (!isMappedField(f)) continue;
                Object v = toPlain(f.get(bean), now);
                if (v != null) out.put(f.getName(), v);
            }
        } catch (Exception e) {
            throw new DatabaseException("Could not serialize object of type " + bean.getClass().getName(), e);
        }
        return out.isEmpty() ? null : out;
    }

    private static String getterName(Method m) {
        if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers())) return null;
        if (m.getParameterTypes().length != 0 || m.getReturnType() == void.class) return null;
        if (m.isAnnotationPresent(Exclude.class)) return null;
        String n = m.getName();
        boolean isBool = m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class;
        if ((n.startsWith("get") && n.length() > 3) || (isBool && n.startsWith("is") && n.length() > 2)) {
            return serializedName(n);
        }
        return null;
    }

    private static boolean isMappedField(Field f) {
        int mod = f.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isAnnotationPresent(Exclude.class);
    }

    /** "getIsDeleted" -> "isDeleted", "getURL" -> "url": the prefix is dropped and the leading capitals lowered. */
    private static String serializedName(String methodName) {
        String stripped;
        if (methodName.startsWith("get") || methodName.startsWith("set")) stripped = methodName.substring(3);
        else stripped = methodName.substring(2);
        char[] chars = stripped.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    static Object normalizeNumber(Number n) {
        if (n instanceof Double || n instanceof Float || n instanceof BigDecimal) {
            double d = n.doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E15) return (long) d;
            return d;
        }
        return n.longValue();
    }

    // ---- plain tree -> Java ----

    @SuppressWarnings("unchecked")
    static <T> T fromPlain(Object value, Class<T> type) {
        return (T) convert(value, type);
    }

    static Object convert(Object value, Type type) {
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            // Gson fills generic targets such as List<Bean> from fields alone, so inside them
            // setters and @Exclude play no part, unlike the SDK, which maps each element through
            // its own bean rules.
            return GSON.fromJson(toJson(value), type);
        }
        if (!(type instanceof Class)) return deepCopy(value);
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return deepCopy(value);
        if (c == String.class) {
            if (value instanceof String) return value;
            throw failed(value, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (value instanceof Boolean) return value;
            throw failed(value, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(value instanceof Number)) throw failed(value, c);
            Number n = (Number) value;
            if (c == Long.class || c == long.class) return n.longValue();
            // A long beyond the int range is silently truncated here, unlike the SDK, which throws
            // a DatabaseException for a numeric value out of 32-bit integer range.
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Short.class || c == short.class) return n.shortValue();
            if (c == Byte.class || c == byte.class) return n.byteValue();
            return n;
        }
        if (Map.class.isAssignableFrom(c)) {
            if (value instanceof Map) return deepCopy(value);
            throw failed(value, c);
        }
        if (Collection.class.isAssignableFrom(c) || c.isArray()) {
            return GSON.fromJson(toJson(value instanceof Map ? new ArrayList<Object>(((Map<?, ?>) value).values()) : value), c);
        }
        if (c.isEnum()) {
            for (Object constant : c.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) return constant;
            }
            throw failed(value, c);
        }
        if (!(value instanceof Map)) throw failed(value, c);
        return toBean((Map<?, ?>) value, c);
    }

    private static Object toBean(Map<?, ?> map, Class<?> c) {
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object bean = ctor.newInstance();
            Map<String, Method> setters = new LinkedHashMap<>();
            for (Method m : c.getMethods()) {
                String n = m.getName();
                if (n.startsWith("set") && n.length() > 3 && m.getParameterTypes().length == 1
                        && !Modifier.isStatic(m.getModifiers()) && !m.isAnnotationPresent(Exclude.class)) {
                    String prop = serializedName(n);
                    if (!setters.containsKey(prop)) setters.put(prop, m);
                }
            }
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String prop = String.valueOf(e.getKey());
                Method setter = setters.get(prop);
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                try {
                    Field f = c.getField(prop);
                    if (isMappedField(f)) f.set(bean, convert(e.getValue(), f.getGenericType()));
                } catch (NoSuchFieldException ignored) {
                    // The SDK only warns about a property with no setter or field.
                }
            }
            return bean;
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Could not deserialize object to type " + c.getName(), e);
        }
    }

    private static DatabaseException failed(Object value, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + c.getName());
    }

    @SuppressWarnings("unchecked")
    static Object deepCopy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), deepCopy(e.getValue()));
            }
            return out;
        }
        return value;
    }

    // ---- JSON text <-> plain tree ----

    static String toJson(Object plain) {
        return GSON.toJson(plain);
    }

    static Object fromJson(JsonElement el) {
        if (el == null || el.isJsonNull()) return null;
        if (el.isJsonObject()) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) el).entrySet()) {
                Object v = fromJson(e.getValue());
                if (v != null) out.put(e.getKey(), v);
            }
            return out.isEmpty() ? null : out;
        }
        if (el.isJsonArray()) {
            Map<String, Object> out = new LinkedHashMap<>();
            JsonArray arr = (JsonArray) el;
            for (int i = 0; i < arr.size(); i++) {
                Object v = fromJson(arr.get(i));
                if (v != null) out.put(String.valueOf(i), v);
            }
            return out.isEmpty() ? null : out;
        }
        JsonPrimitive p = (JsonPrimitive) el;
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            String s = p.getAsString();
            if (s.contains(".") || s.contains("e") || s.contains("E")) return normalizeNumber(p.getAsDouble());
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return p.getAsDouble();
            }
        }
        return p.getAsString();
    }
}
