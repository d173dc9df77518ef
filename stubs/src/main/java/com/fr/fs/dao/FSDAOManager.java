// Stand-in for the host's API: the platform database. Objects of the registered classes are kept
// in memory and written to <env>/dao/<class>.json on each change, read back at start; every read
// returns new objects carrying the stored fields.
package com.fr.fs.dao;

import com.fr.data.dao.FieldColumnMapper;
import com.fr.data.dao.ObjectTableMapper;
import com.fr.general.ComparatorUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FSDAOManager {
    private static final String PRIMARY_KEY = "id";
    private static final Map<Class, List<Field>> FIELDS = new HashMap<Class, List<Field>>();
    private static final Map<Class, TreeMap<Long, JSONObject>> ROWS = new HashMap<Class, TreeMap<Long, JSONObject>>();
    private static File folder;

    /**
     * Host side: the database of this env folder; classes are registered again after this.
     */
    public static synchronized void open(File envFolder) {
        folder = new File(envFolder, "dao");
        FIELDS.clear();
        ROWS.clear();
    }

    /**
     * Host side: a plate's mapper; its field mappers name the stored fields.
     */
    public static synchronized void register(ObjectTableMapper mapper) throws Exception {
        List<String> names = new ArrayList<String>();
        for (FieldColumnMapper fieldMapper : mapper.getFieldColumnMappers()) {
            names.add(fieldMapper.getFieldName());
        }
        register(mapper.getClassType(), names);
    }

    /**
     * Host side: one of the host's own entities; every plain field is stored.
     */
    public static synchronized void register(Class type) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                names.add(field.getName());
            }
        }
        register(type, names);
    }

    private static void register(Class type, List<String> names) throws Exception {
        List<Field> fields = new ArrayList<Field>();
        for (String name : names) {
            Field field = findField(type, name);
            field.setAccessible(true);
            fields.add(field);
        }
        FIELDS.put(type, fields);
        TreeMap<Long, JSONObject> rows = new TreeMap<Long, JSONObject>();
        File file = file(type);
        if (file.exists()) {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                rows.put(row.getLong(PRIMARY_KEY), row);
            }
        }
        ROWS.put(type, rows);
    }

    private static Field findField(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static File file(Class type) {
        return new File(folder, type.getName() + ".json");
    }

    public static void refreshManager() {
    }

    public static Session createSession() {
        return new Session();
    }

    public static class Session {

        public List list(Class type) {
            return listByFieldValue(type, null, null);
        }

        public List listByFieldValue(Class type, String fieldName, Object value) {
            synchronized (FSDAOManager.class) {
                ArrayList result = new ArrayList();
                TreeMap<Long, JSONObject> rows = ROWS.get(type);
                if (rows == null) {
                    return result;
                }
                try {
                    Field field = fieldName == null ? null : findField(type, fieldName);
                    if (field != null) {
                        field.setAccessible(true);
                    }
                    for (JSONObject row : rows.values()) {
                        Object object = toObject(type, row);
                        if (field == null || ComparatorUtils.equals(field.get(object), value)) {
                            result.add(object);
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return result;
            }
        }

        public boolean saveOrUpdate(Object object) {
            synchronized (FSDAOManager.class) {
                TreeMap<Long, JSONObject> rows = ROWS.get(object.getClass());
                if (rows == null) {
                    return false;
                }
                try {
                    Field key = findField(object.getClass(), PRIMARY_KEY);
                    key.setAccessible(true);
                    long id = ((Number) key.get(object)).longValue();
                    if (id == -1 || !rows.containsKey(id)) {
                        id = rows.isEmpty() ? 1 : rows.lastKey() + 1;
                        setValue(key, object, id);
                    }
                    JSONObject row = new JSONObject();
                    for (Field field : FIELDS.get(object.getClass())) {
                        row.put(field.getName(), field.get(object));
                    }
                    rows.put(id, row);
                    save(object.getClass());
                    return true;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        public boolean deleteByPrimaryKey(Class type, long id) {
            synchronized (FSDAOManager.class) {
                TreeMap<Long, JSONObject> rows = ROWS.get(type);
                if (rows == null || rows.remove(id) == null) {
                    return false;
                }
                save(type);
                return true;
            }
        }
    }

    private static Object toObject(Class type, JSONObject row) throws Exception {
        Constructor constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        for (Field field : FIELDS.get(type)) {
            if (row.has(field.getName())) {
                setValue(field, object, row.get(field.getName()));
            }
        }
        return object;
    }

    private static void setValue(Field field, Object object, Object value) throws Exception {
        Class t = field.getType();
        if (t == long.class || t == Long.class) {
            field.set(object, ((Number) value).longValue());
        } else if (t == int.class || t == Integer.class) {
            field.set(object, ((Number) value).intValue());
        } else if (t == boolean.class || t == Boolean.class) {
            field.set(object, (Boolean) value);
        } else {
            field.set(object, String.valueOf(value));
        }
    }

    private static void save(Class type) {
        try {
            JSONArray array = new JSONArray();
            for (JSONObject row : ROWS.get(type).values()) {
                array.put(row);
            }
            folder.mkdirs();
            Files.write(file(type).toPath(), array.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
