// Stand-in for FML's paths: the config folder under the game folder that the launcher sets.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
  CONFIGDIR;

  private static Path gameDir = Path.of("");

  public static void setGameDir(Path directory) {
    gameDir = directory;
  }

  public Path get() {
    return gameDir.resolve("config").toAbsolutePath();
  }
}
