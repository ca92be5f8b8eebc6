/*
 * Exposes a jukebox block entity to computers as a "jukebox" peripheral. It offers simple checks
 * on the inserted record, a table describing the current song, and a readAudio call that passes
 * that table to the audio service to stream PCM chunks. Every method runs on the main server
 * thread, and a removed block reads as empty or stopped.
 */
package dev.griffin.ccjukebox;

import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.GenericPeripheral;
import dan200.computercraft.api.peripheral.PeripheralType;

import dev.griffin.ccjukebox.audio.AudioService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;

public final class JukeboxMethods implements GenericPeripheral {
  @Override
  public String id() {
    return "cc_jukebox:jukebox";
  }

  @Override
  public PeripheralType getType() {
    return PeripheralType.ofType("jukebox");
  }

  @LuaFunction(mainThread = true)
  public boolean hasRecord(JukeboxBlockEntity box) {
    return !box.isRemoved() && !box.getTheItem().isEmpty();
  }

  @LuaFunction(mainThread = true)
  public boolean isPlaying(JukeboxBlockEntity box) {
    return !box.isRemoved() && box.getSongPlayer().isPlaying();
  }

  /**
   * Returns null, which Lua sees as nil, when the block is gone, the slot is empty or the item has
   * no jukebox song. Elapsed converts ticks at 20 per second, so 90 ticks becomes 4.5.
   */
  @LuaFunction(mainThread = true)
  public Map<String, Object> getRecord(JukeboxBlockEntity box) {
    if (box.isRemoved() || box.getLevel() == null) return null;
    var stack = box.getTheItem();
    if (stack.isEmpty()) return null;
    var songHolder = JukeboxSong.fromStack(box.getLevel().registryAccess(), stack);
    if (songHolder.isEmpty()) return null;
    var song = songHolder.get().value();
    var record = new LinkedHashMap<String, Object>();
    record.put("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    record.put("sound", song.soundEvent().value().getLocation().toString());
    record.put("title", song.description().getString());
    record.put("duration", (double) song.lengthInSeconds());
    record.put("playing", isPlaying(box));
    record.put("elapsed", box.getSongPlayer().getTicksSinceSongStarted() / 20.0);
    return record;
  }

  @LuaFunction(mainThread = true)
  public Map<String, Object> readAudio(
      JukeboxBlockEntity box, Optional<Integer> cursor, Optional<String> token) {
    var level = box.getLevel();
    if (box.isRemoved() || level == null || level.getServer() == null)
      return Map.of("status", "stopped");
    // The source key joins the dimension and the packed block position, so each jukebox gets its
    // own token. A null from getRecord is reported by read as stopped.
    return AudioService.read(
        level.getServer(),
        level.dimension().location() + "@" + box.getBlockPos().asLong(),
        getRecord(box),
        level.getGameTime(),
        cursor,
        token);
  }
}
