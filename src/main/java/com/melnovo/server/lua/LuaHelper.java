/*
 * Converts values from the LuaJava binding into Java objects. parse builds an instance of a class
 * and fills each declared field from the same-named key of a Lua table by calling getObject.
 * getObject picks a conversion from the field's Java type and calls back into parse for nested
 * LuaParam fields and for LuaParam lists and maps. asLuaArray and getTable push a Lua value, read
 * it and pop it while holding the LuaState's monitor, so other threads using that state cannot
 * interleave stack operations. A failed conversion in parse shows a toast and stops the running
 * script through LuaWorker.
 */
package com.melnovo.server.lua;

import app.log.AppLogger;

import com.melnovo.server.lua.dao.LuaParam;
import com.melnovo.server.lua.javaapi.LuaTable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaHelper {

    /**
     * Copies indices 1 to objLen of a Lua sequence into a zero-based array; for {a, b, c} the
     * length is 3 and result[0..2] hold a, b and c.
     */
    public static LuaObject[] asLuaArray(LuaObject arrayLobject) throws IllegalArgumentException, ArrayIndexOutOfBoundsException, LuaException {
        LuaState L = arrayLobject.getLuaState();
        LuaObject[] result;
        synchronized (L)
        {
            // The type check comes before the push, so a non-table throws with the stack
            // untouched.
            if (!arrayLobject.isTable())
            {
                throw new LuaException("Invalid object. Not a table .");
            }
            arrayLobject.push();
            int length = L.objLen(-1);
            result = new LuaObject[length];
            for (int i = 1; i <= length; i++)
            {
                // The table sits at -1; pushing the key moves it to -2, getTable swaps the key for
                // its value, and the pop removes that value again.
                L.pushInteger(i);
                L.getTable(-2);
                Array.set(result , i - 1 ,L.getLuaObject(-1));
                L.pop(1);
            }
            // Removes the table itself, leaving the stack as it was on entry.
            L.pop(1);
        }
        return result;
    }
    /**
     * A null luaObject or a nil field returns null, which parse takes as "keep the field's
     * default". Numbers are narrowed by casts, so a Lua 3.7 read into an int field gives 3.
     */
    public static Object getObject(Field field, LuaObject luaObject) throws LuaException, IllegalAccessException, InstantiationException {
        Class<?> clz = field.getType();
        if (luaObject== null){
            return null;
        }
        LuaObject value = luaObject.getField(field.getName());
        if (value.isNil()){
            return null;
        }
        AppLogger.info(clz.toString());
        if (clz == String.class){
            String result= value.getString();
            AppLogger.info(result);
            return result;
        }  else if (clz.toString().equals("int") || clz == Integer.class) {
            return (int) value.getNumber();
        } else if (clz == Float.class) {
            return (float) value.getNumber();
        } else if (clz == Long.class) {
            return (long) value.getNumber();
        } else if (clz == Double.class) {
            return   value.getNumber();
        } else if (clz == Boolean.class) {
            return value.getBoolean();
        }else if (clz == List.class){
            LuaObject[] array = asLuaArray(value);
            List<Object> listParam = new ArrayList<>();
            Type type = field.getGenericType();
            if(type instanceof ParameterizedType){
                ParameterizedType pt = (ParameterizedType)type;
                Type[] ts = pt.getActualTypeArguments();
                AppLogger.info(ts[0].toString());
                // The body always returns or breaks, so only the first type argument is examined.
                for (Type t : ts) {
                    Class paramClass = (Class)t;
                    if (LuaParam.class.isAssignableFrom(paramClass)) {
                        for (LuaObject luaObject1 : array) {
                            listParam.add(parse(luaObject1, paramClass));
                        }
                        return listParam;
                    }
                    break;
                }
            }
            return  Arrays.asList(array);
        }else if (clz == Map.class){
            LuaTable luaTable=getTable(value);
            Type type = field.getGenericType();
            if(type instanceof ParameterizedType){
                ParameterizedType pt = (ParameterizedType)type;
                Type[] ts = pt.getActualTypeArguments();
                AppLogger.info(ts[0].toString());
                // the value type of the map decides how the entries are parsed
                Class paramClass = (Class)ts[1];
                if (LuaParam.class.isAssignableFrom(paramClass)) {
                    AppLogger.info(paramClass.getName());
                    for (Object key : luaTable.keySet()) {
                        Object obj = luaTable.get(key);
                        if (obj.getClass()==LuaObject.class) {
                            luaTable.put(key,parse((LuaObject) obj, paramClass));
                        }else{
                            luaTable.put(key,obj);
                        }
                    }
                }
            }

            return luaTable;
        }else {
            // A non-empty table is parsed recursively; an empty table or a non-table value yields
            // a fresh instance built by the no-argument constructor.
            if (LuaParam.class.isAssignableFrom(clz)){
                if (value.isTable()){
                    LuaTable luaTable=getTable(value);

                    if ( luaTable.size()>0){
                        return parse(value, clz);
                    }else {
                        return clz.newInstance();
                    }
                }else {
                    return clz.newInstance();
                }
            }else {
                return luaObject;
            }
        }
    }

    /**
     * Builds a LuaTable from the value at the top of the stack, then pops it so the stack is
     * restored before the monitor is released.
     */
    public static LuaTable<?,?> getTable(LuaObject luaObject){
        LuaState L = luaObject.getLuaState();
        synchronized (L)
        {
            luaObject.push();
            LuaTable luaTable = new LuaTable(L,-1);
            L.pop(1);
            return luaTable;
        }
    }
    /**
     * Only fields declared on paramClass itself are filled, not inherited ones, and a null from
     * getObject leaves the constructor's value in place.
     */
    public static <T> T parse(LuaObject luaObject, Class<T> paramClass) {
        Object instance = null;
        try {
            Field[] fields = paramClass.getDeclaredFields();
            instance = paramClass.newInstance();
            for (Field field : fields) {
                AppLogger.info(field.getName());
                field.setAccessible(true);
                Object value = getObject(field, luaObject);
                if (value != null) {
                    field.set(instance,value);
                }
            }
        }catch (Exception e){
            // Any failure, including a class without a usable no-argument constructor, ends up
            // here. It toasts a parameter-error message for 3000 ms and stops the running script.
            // The partly filled instance is still returned, or null if construction failed.
            e.printStackTrace();
            AppLogger.info("参数错误");
            LuaWorker.getInstance().freeSpace.toast("参数错误",3000);
            LuaWorker.getInstance().stop();
        }

        return (T) instance;
    }


}
