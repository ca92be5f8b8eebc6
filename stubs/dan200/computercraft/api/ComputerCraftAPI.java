// Stand-in for ComputerCraft's API class: it keeps the registered generic sources and calls their methods as a computer does.
package dan200.computercraft.api;

import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.GenericPeripheral;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComputerCraftAPI {
  private static final List<GenericPeripheral> sources = new CopyOnWriteArrayList<>();

  private ComputerCraftAPI() {}

  public static void registerGenericSource(GenericPeripheral source) {
    sources.add(source);
  }

  public static List<GenericPeripheral> getGenericSources() {
    return List.copyOf(sources);
  }

  /**
   * Calls the source's @LuaFunction of that name on the block, as a computer does: arguments left
   * out are nil, and an Optional parameter receives the argument wrapped.
   */
  public static Object call(GenericPeripheral source, String name, Object block, Object... arguments)
      throws Exception {
    for (var method : source.getClass().getMethods()) {
      if (!method.getName().equals(name) || !method.isAnnotationPresent(LuaFunction.class)) continue;
      var types = method.getParameterTypes();
      var values = new Object[types.length];
      values[0] = block;
      for (int i = 1; i < types.length; i++) {
        var value = i <= arguments.length ? arguments[i - 1] : null;
        values[i] = types[i] == Optional.class ? Optional.ofNullable(value) : value;
      }
      try {
        return method.invoke(source, values);
      } catch (InvocationTargetException e) {
        if (e.getCause() instanceof Exception cause) throw cause;
        throw e;
      }
    }
    throw new NoSuchMethodException("No such Lua function: " + name);
  }
}
