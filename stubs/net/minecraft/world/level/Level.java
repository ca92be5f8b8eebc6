// Stand-in for the game's Level: a dimension of one server, with its registries and game time.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

public final class Level {
  private final MinecraftServer server;
  private final ResourceKey<Level> dimension;
  private final RegistryAccess registries;
  /**
   * Changes only through setGameTime; in the game the server advances it every tick.
   */
  private long gameTime;

  public Level(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registries) {
    this.server = server;
    this.dimension = dimension;
    this.registries = registries;
  }

  public RegistryAccess registryAccess() {
    return registries;
  }

  public MinecraftServer getServer() {
    return server;
  }

  public ResourceKey<Level> dimension() {
    return dimension;
  }

  public long getGameTime() {
    return gameTime;
  }

  public void setGameTime(long tick) {
    gameTime = tick;
  }
}
