// Stand-in for the game's JukeboxBlockEntity: a jukebox block that plays the song of the disc put in it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.Level;

public final class JukeboxBlockEntity {
  private final Level level;
  private final BlockPos pos;
  private final JukeboxSongPlayer songPlayer;
  private ItemStack item = ItemStack.EMPTY;
  private boolean removed;

  public JukeboxBlockEntity(Level level, BlockPos pos) {
    this.level = level;
    this.pos = pos;
    songPlayer = new JukeboxSongPlayer(level);
  }

  /** Puts a disc in, or takes it out with the empty stack; a disc that has a song starts it. */
  public void setTheItem(ItemStack stack) {
    item = stack;
    songPlayer.stop();
    JukeboxSong.fromStack(level.registryAccess(), stack).ifPresent(song -> songPlayer.play(song.value()));
  }

  public void setRemoved() {
    removed = true;
  }

  public boolean isRemoved() {
    return removed;
  }

  public ItemStack getTheItem() {
    return item;
  }

  public JukeboxSongPlayer getSongPlayer() {
    return songPlayer;
  }

  public Level getLevel() {
    return level;
  }

  public BlockPos getBlockPos() {
    return pos;
  }
}
