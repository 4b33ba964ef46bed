package com.melnovo.server.lua.dao;

/**
 * Marks a bean that LuaHelper.paser fills from a Lua table, field by field.
 */
public class LuaParam {
}
