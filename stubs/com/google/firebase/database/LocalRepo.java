// Part of the stand-in for the Firebase Realtime Database SDK (not served by any registry): the
// "server" is one JSON file on this machine holding the whole tree. Writes change the tree in
// memory, are saved to the file at once while online (kept back while offline and saved on
// goOnline), and are echoed to the listeners, on the main looper as the SDK does. goOnline also
// reads the file again, so a change another writer made in it reaches the listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocalRepo {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    static final class Registration {
        final Query query;
        final Object listener;
        Object lastView;
        volatile boolean removed;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    final File file;
    private Map<String, Object> tree;
    private boolean connected = true;
    private final List<Object[]> pendingWrites = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();

    LocalRepo(File file) {
        this.file = file;
        this.tree = readFile();
    }

    // ---- reading ----

    synchronized Object valueAt(List<String> path) {
        if (!path.isEmpty() && ".info".equals(path.get(0))) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("connected", connected);
            // Fixed at zero in this stub; Firebase reports the estimated difference between the
            // server clock and the device clock.
            info.put("serverTimeOffset", 0L);
            return walk(info, path.subList(1, path.size()));
        }
        return walk(tree, path);
    }

    private static Object walk(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** The children a query holds, in its order, as key -> value. */
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> children(Query q) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Object node = valueAt(q.path);
        if (!(node instanceof Map)) return out;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        final String orderBy = q.orderByChild;
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                if (orderBy != null) {
                    int c = compareValues(childOf(a.getValue(), orderBy), childOf(b.getValue(), orderBy));
                    if (c != 0) return c;
                }
                return compareKeys(a.getKey(), b.getKey());
            }
        });
        for (Map.Entry<String, Object> e : entries) {
            if (q.startAt != null) {
                Object v = orderBy != null ? childOf(e.getValue(), orderBy) : e.getKey();
                if (compareValues(v, q.startAt) < 0) continue;
            }
            out.put(e.getKey(), LocalValues.deepCopy(e.getValue()));
        }
        return out;
    }

    private Object viewOf(Registration r) {
        if (r.listener instanceof ChildEventListener) return children(r.query);
        if (r.query.orderByChild == null && r.query.startAt == null) return LocalValues.deepCopy(valueAt(r.query.path));
        LinkedHashMap<String, Object> c = children(r.query);
        return c.isEmpty() ? null : c;
    }

    private static Object childOf(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    /** Firebase order: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    /** Keys that are 32-bit integers come first, in number order, then the others as strings. */
    private static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        try {
            return Integer.valueOf(k);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- writing ----

    /** Applies the writes (path -> value, null deletes) as one operation. */
    void write(List<Object[]> writes) {
        // No security rules are applied here, unlike the Firebase server, which rejects reads and
        // writes its rules deny.
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            List<Object[]> resolved = new ArrayList<>();
            for (Object[] w : writes) {
                @SuppressWarnings("unchecked")
                List<String> path = (List<String>) w[0];
                if (!path.isEmpty() && ".info".equals(path.get(0))) {
                    throw new DatabaseException("Invalid write location: /" + join(path));
                }
                resolved.add(new Object[]{path, LocalValues.toPlain(w[1], now)});
            }
            for (Object[] w : resolved) {
                @SuppressWarnings("unchecked")
                List<String> path = (List<String>) w[0];
                tree = setAt(tree, path, LocalValues.deepCopy(w[1]));
            }
            if (connected) {
                saveFile();
            } else {
                pendingWrites.addAll(resolved);
            }
            collectChanges(events);
        }
        post(events);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> setAt(Map<String, Object> root, List<String> path, Object value) {
        if (path.isEmpty()) {
            // A plain value written at the root leaves an empty tree in this stub, unlike
            // Firebase, which stores the value there.
            return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
        }
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) return root;
                next = new LinkedHashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) node.remove(last);
        else node.put(last, value);
        // Empty nodes do not exist in the tree.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
        return root;
    }

    synchronized void goOffline() {
        if (!connected) return;
        connected = false;
        List<Runnable> events = new ArrayList<>();
        collectChanges(events);
        post(events);
    }

    /** Connects to the "server" file: reads it again, applies the writes made offline, saves. */
    void goOnline() {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Map<String, Object> server = readFile();
            for (Object[] w : pendingWrites) {
                @SuppressWarnings("unchecked")
                List<String> path = (List<String>) w[0];
                server = setAt(server, path, LocalValues.deepCopy(w[1]));
            }
            boolean hadPending = !pendingWrites.isEmpty();
            pendingWrites.clear();
            connected = true;
            tree = server;
            if (hadPending) saveFile();
            collectChanges(events);
        }
        post(events);
    }

    // ---- listeners ----

    void add(Query query, Object listener) {
        Registration r = new Registration(query, listener);
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            registrations.add(r);
            Object view = viewOf(r);
            if (listener instanceof ChildEventListener) {
                diffChildren(r, new LinkedHashMap<String, Object>(), asChildren(view), events);
            } else {
                valueEvent(r, view, events);
            }
            r.lastView = view;
        }
        post(events);
    }

    synchronized void remove(Query query, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.query.sameSpec(query)) {
                r.removed = true;
                registrations.remove(i);
            }
        }
    }

    private void collectChanges(List<Runnable> events) {
        for (Registration r : new ArrayList<>(registrations)) {
            Object view = viewOf(r);
            if (r.listener instanceof ChildEventListener) {
                diffChildren(r, asChildren(r.lastView), asChildren(view), events);
            } else if (view == null ? r.lastView != null : !view.equals(r.lastView)) {
                valueEvent(r, view, events);
            }
            r.lastView = view;
        }
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, Object> asChildren(Object view) {
        return view instanceof LinkedHashMap ? (LinkedHashMap<String, Object>) view : new LinkedHashMap<String, Object>();
    }

    private static void diffChildren(final Registration r, LinkedHashMap<String, Object> before,
                                     LinkedHashMap<String, Object> after, List<Runnable> events) {
        final ChildEventListener l = (ChildEventListener) r.listener;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                final DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (!r.removed) l.onChildRemoved(s);
                    }
                });
            }
        }
        Map<String, String> prevBefore = previousKeys(before);
        String prev = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            final String prevKey = prev;
            final DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            if (!before.containsKey(e.getKey())) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (!r.removed) l.onChildAdded(s, prevKey);
                    }
                });
            } else if (!e.getValue().equals(before.get(e.getKey()))) {
                String oldPrev = prevBefore.get(e.getKey());
                if (oldPrev == null ? prevKey != null : !oldPrev.equals(prevKey)) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            if (!r.removed) l.onChildMoved(s, prevKey);
                        }
                    });
                }
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        if (!r.removed) l.onChildChanged(s, prevKey);
                    }
                });
            }
            prev = e.getKey();
        }
    }

    private static Map<String, String> previousKeys(LinkedHashMap<String, Object> children) {
        Map<String, String> out = new LinkedHashMap<>();
        String prev = null;
        for (String k : children.keySet()) {
            out.put(k, prev);
            prev = k;
        }
        return out;
    }

    private static void valueEvent(final Registration r, Object view, List<Runnable> events) {
        final ValueEventListener l = (ValueEventListener) r.listener;
        List<String> path = r.query.path;
        final DataSnapshot s = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), view);
        events.add(new Runnable() {
            @Override
            public void run() {
                if (!r.removed) l.onDataChange(s);
            }
        });
    }

    /** Listeners are called on the main thread, after the call that caused them returns. */
    private static void post(final List<Runnable> events) {
        if (events.isEmpty()) return;
        Runnable all = new Runnable() {
            @Override
            public void run() {
                for (Runnable r : events) r.run();
            }
        };
        Looper main = Looper.getMainLooper();
        // With no main looper the listeners run at once on the writing thread here, unlike
        // Firebase, which always calls them on the main thread.
        if (main == null) all.run();
        else new Handler(main).post(all);
    }

    // ---- the file ----

    @SuppressWarnings("unchecked")
    private Map<String, Object> readFile() {
        if (!file.isFile()) return new LinkedHashMap<>();
        try (Reader in = new InputStreamReader(new FileInputStream(file), UTF8)) {
            JsonElement el = new JsonParser().parse(in);
            Object plain = LocalValues.fromJson(el);
            return plain instanceof Map ? (Map<String, Object>) plain : new LinkedHashMap<String, Object>();
        } catch (Exception e) {
            throw new DatabaseException("Could not read " + file, e);
        }
    }

    private void saveFile() {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), UTF8)) {
            out.write(LocalValues.toJson(tree));
        } catch (Exception e) {
            throw new DatabaseException("Could not write " + file, e);
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            tmp.renameTo(file);
        }
    }

    static String join(List<String> path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path) {
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }
}
