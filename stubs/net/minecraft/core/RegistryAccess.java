// Stand-in for the game's RegistryAccess: the world's jukebox songs, keyed by the item that plays each.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.HashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.JukeboxSong;

public final class RegistryAccess {
  private final Map<Item, Holder<JukeboxSong>> songs = new HashMap<>();

  public void registerSong(Item item, JukeboxSong song) {
    songs.put(item, new Holder<>(song));
  }

  public Optional<Holder<JukeboxSong>> songFor(Item item) {
    return item == null ? Optional.empty() : Optional.ofNullable(songs.get(item));
  }
}
