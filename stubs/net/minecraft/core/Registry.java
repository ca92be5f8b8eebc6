// Stand-in for the game's Registry: each value keeps the id it was registered under.
package net.minecraft.core;

import java.util.Map;
import java.util.HashMap;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
  private final Map<T, ResourceLocation> keys = new HashMap<>();

  public T register(ResourceLocation id, T value) {
    keys.put(value, id);
    return value;
  }

  public ResourceLocation getKey(T value) {
    return keys.get(value);
  }
}
