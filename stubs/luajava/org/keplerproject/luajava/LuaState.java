// Stand-in for luajava's LuaState, because org.keplerproject:luajava is not served.
// Runs Lua on luaj (pure Java) and emulates the Lua C stack the callers use: index 1 is the
// bottom of the current frame, negative indexes count from the top.
package org.keplerproject.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class LuaState {
    /** Thrown inside a closed state's script; an Error so that pcall does not catch it. */
    static class Stopped extends Error {
        Stopped() {
            super("script stopped");
        }
    }

    private final Globals globals = new Globals();
    private final ArrayList<LuaValue> stack = new ArrayList<>();
    private int base;
    private volatile boolean closed;
    /** This state's slot in LuaStateFactory. */
    int stateId;
    private final DebugLib hook = new DebugLib() {
        @Override
        public void onInstruction(int pc, Varargs v, int top) {
            if (closed) {
                throw new Stopped();
            }
            super.onInstruction(pc, v, top);
        }
    };

    LuaState() {
        LoadState.install(globals);
        LuaC.install(globals);
    }

    void close() {
        closed = true;
    }

    public int getStateId() {
        return stateId;
    }

    /**
     * Unlike luaL_openlibs, which luajava's openLibs calls, this opens neither io, os nor the
     * debug table; openIo, openOs and openDebug add them.
     */
    public void openLibs() {
        globals.load(new JseBaseLib());
        globals.load(new PackageLib());
        // the hook that stops a closed state; the debug table itself comes with openDebug
        globals.load(hook);
        globals.rawset("debug", LuaValue.NIL);
        globals.get("package").get("loaded").rawset("debug", LuaValue.NIL);
        globals.load(new Bit32Lib());
        globals.load(new TableLib());
        globals.load(new StringLib());
        globals.load(new CoroutineLib());
        globals.load(new JseMathLib());
        globals.load(new LuajavaLib());
        // Lua 5.1 names the scripts use
        globals.set("unpack", globals.get("table").get("unpack"));
        globals.set("loadstring", globals.get("load"));
    }

    public void openDebug() {
        globals.load(hook);
    }

    public void openIo() {
        globals.load(new JseIoLib());
    }

    public void openOs() {
        globals.load(new JseOsLib());
    }

    /** The stack grows as needed. */
    public boolean checkStack(int size) {
        return true;
    }

    // ---- stack ----

    private int abs(int idx) {
        return idx > 0 ? base + idx - 1 : stack.size() + idx;
    }

    LuaValue at(int idx) {
        int i = abs(idx);
        return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
    }

    void push(LuaValue v) {
        stack.add(v == null ? LuaValue.NIL : v);
    }

    private LuaValue popValue() {
        return stack.size() > base ? stack.remove(stack.size() - 1) : LuaValue.NIL;
    }

    public int getTop() {
        return stack.size() - base;
    }

    public void pop(int n) {
        for (int i = 0; i < n; i++) {
            popValue();
        }
    }

    public LuaObject getLuaObject(int idx) {
        return new LuaObject(this, at(idx));
    }

    public String toString(int idx) {
        LuaValue v = at(idx);
        return v.isstring() ? v.tojstring() : null;
    }

    public int objLen(int idx) {
        // luaj raises a LuaError for a value with no length, such as nil, where lua_objlen gives
        // 0.
        return at(idx).length();
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushInteger(int n) {
        push(LuaValue.valueOf(n));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushJavaObject(Object o) {
        // luaj's coercion turns strings, numbers and booleans into plain Lua values, where luajava
        // always pushes a userdata that wraps the Java object.
        push(CoerceJavaToLua.coerce(o));
    }

    public void newTable() {
        push(new LuaTable());
    }

    /** t[k] for t at idx and k popped from the top; pushes the value. */
    public void getTable(int idx) {
        LuaValue t = at(idx);
        push(t.get(popValue()));
    }

    /** t[k] = v for t at idx, with v on top and k below it; pops both. */
    public void setTable(int idx) {
        LuaValue t = at(idx);
        LuaValue v = popValue();
        t.set(popValue(), v);
    }

    /** Pops a key and pushes the next key and value of the table at idx; 0 when there is none. */
    public int next(int idx) {
        LuaValue t = at(idx);
        Varargs kv = t.next(popValue());
        if (kv.arg1().isnil()) {
            return 0;
        }
        push(kv.arg1());
        push(kv.arg(2));
        return 1;
    }

    public void setGlobal(String name) {
        globals.set(name, popValue());
    }

    // ---- running ----

    public int LdoString(String script) {
        try {
            return run(globals.load(script, "script"));
        } catch (RuntimeException e) {
            return fail(e);
        }
    }

    public int LdoFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return run(globals.load(in, "@" + path, "bt", globals));
        } catch (Exception e) {
            return fail(e);
        }
    }

    private int run(LuaValue chunk) {
        try {
            if (closed) {
                throw new Stopped();
            }
            // The chunk's return values are dropped, whereas luaL_dostring leaves them on the
            // stack.
            chunk.call();
            return 0;
        } catch (RuntimeException e) {
            return fail(e);
        } catch (Stopped e) {
            pushString(e.getMessage());
            return 1;
        }
    }

    /** Pushes the error message as Lua leaves it, without luaj's stack traceback. */
    private int fail(Exception e) {
        String msg = e instanceof LuaError && e.getMessage() != null ? e.getMessage() : e.toString();
        int traceback = msg.indexOf("\nstack traceback:");
        pushString(traceback < 0 ? msg : msg.substring(0, traceback));
        return 1;
    }

    void register(String name, final JavaFunction f) {
        globals.set(name, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                return callJava(this, f, args);
            }
        });
    }

    /** Runs f on a fresh frame: [function, args...]; returns the top n values it leaves. */
    private Varargs callJava(LuaValue self, JavaFunction f, Varargs args) {
        if (closed) {
            throw new Stopped();
        }
        int oldBase = base;
        int oldSize = stack.size();
        base = oldSize;
        push(self);
        for (int i = 1; i <= args.narg(); i++) {
            push(args.arg(i));
        }
        try {
            int n = Math.min(f.execute(), getTop());
            LuaValue[] out = new LuaValue[Math.max(n, 0)];
            for (int i = 0; i < out.length; i++) {
                out[i] = stack.get(stack.size() - out.length + i);
            }
            return LuaValue.varargsOf(out);
        } catch (LuaException e) {
            throw new LuaError(e.getMessage());
        } catch (LuaError | Stopped e) {
            throw e;
        } catch (RuntimeException e) {
            throw new LuaError(e);
        } finally {
            while (stack.size() > oldSize) {
                stack.remove(stack.size() - 1);
            }
            base = oldBase;
        }
    }
}
