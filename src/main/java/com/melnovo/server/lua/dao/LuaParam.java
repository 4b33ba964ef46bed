package com.melnovo.server.lua.dao;

/**
 * Marks a bean that LuaHelper.parse fills from a Lua table, field by field.
 */
public class LuaParam {
}
