// Stand-in for jnlua (the Lua host's Java binding): a Java function that Lua can call.
package com.naef.jnlua;

public interface JavaFunction {
    // returns how many values it pushed for Lua
    int invoke(LuaState L);
}
