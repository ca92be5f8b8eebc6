// Stand-in for FML's ModList: the mod files the loader found, each a folder that holds its resources.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.List;

public final class ModList {
  private static final ModList INSTANCE = new ModList();
  private List<ModFileInfo> files = List.of();

  public static ModList get() {
    return INSTANCE;
  }

  public List<ModFileInfo> getModFiles() {
    return files;
  }

  public void setModFiles(List<Path> roots) {
    files = roots.stream().map(root -> new ModFileInfo(new ModFile(root))).toList();
  }

  public record ModFileInfo(ModFile file) {
    public ModFile getFile() {
      return file;
    }
  }

  public record ModFile(Path root) {
    public Path findResource(String name) {
      return root.resolve(name);
    }
  }
}
