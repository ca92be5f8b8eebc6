// Stand-in for the game's JukeboxSongPlayer: a song plays from the game tick it started at until one second past its length.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;

public final class JukeboxSongPlayer {
  private final Level level;
  private JukeboxSong song;
  private long startTick;

  public JukeboxSongPlayer(Level level) {
    this.level = level;
  }

  public void play(JukeboxSong song) {
    this.song = song;
    startTick = level.getGameTime();
  }

  public void stop() {
    song = null;
  }

  public boolean isPlaying() {
    return song != null && getTicksSinceSongStarted() < Math.ceil(song.lengthInSeconds() * 20) + 20;
  }

  public long getTicksSinceSongStarted() {
    return song == null ? 0 : level.getGameTime() - startTick;
  }
}
