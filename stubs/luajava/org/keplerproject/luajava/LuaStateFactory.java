// Stand-in for luajava's LuaStateFactory, because org.keplerproject:luajava is not served.
// States live in a table; a removed state's slot is reused by the next new state.
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

public final class LuaStateFactory {
    private static final List<LuaState> states = new ArrayList<>();

    private LuaStateFactory() {
    }

    public static synchronized LuaState newLuaState() {
        int id = states.indexOf(null);
        if (id < 0) {
            id = states.size();
            states.add(null);
        }
        LuaState L = new LuaState();
        L.stateId = id;
        states.set(id, L);
        return L;
    }

    /** Closes the state in slot idx: a script still running on it stops at its next step. */
    public static synchronized void removeLuaState(int idx) {
        if (idx >= 0 && idx < states.size() && states.get(idx) != null) {
            // luajava's factory only frees the slot; closing here also stops the state's running
            // script.
            states.get(idx).close();
            states.set(idx, null);
        }
    }
}
