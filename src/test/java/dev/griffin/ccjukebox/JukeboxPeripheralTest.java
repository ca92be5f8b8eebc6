/*
 * Loads the mod as the game does, with a temporary game folder and one mod whose assets hold
 * mono.ogg as the cat disc, and calls the registered peripheral methods as a computer does.
 * Downloads are off, so nothing leaves this machine.
 */
package dev.griffin.ccjukebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.peripheral.GenericPeripheral;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sets up a fresh game folder before every test, writes the mod's settings and a mod folder
 * holding one track, then constructs the mod and keeps the most recently registered peripheral
 * source. Tests build jukebox block entities with jukebox(), which puts a registered disc in and
 * starts its song at game tick 0. They drive the peripheral through call() and read(), moving game
 * time by hand. readAudio decodes in the background, so readLoaded polls until the status leaves
 * loading. After each test a server-stopped event is posted.
 */
class JukeboxPeripheralTest {
  /**
   * JUnit makes a new folder for each test and deletes it afterwards, so every test gets its own
   * settings and mod folder.
   */
  @TempDir Path game;
  /**
   * Kept so the cache test can delete the track after it has been decoded.
   */
  Path modTrack;
  GenericPeripheral peripheral;
  /**
   * Shared by every jukebox of one test; disc() adds songs to it, and a disc with no song here
   * counts as no record.
   */
  final RegistryAccess registries = new RegistryAccess();
  /**
   * Jukeboxes on this server share one decoded-track cache; a new server object starts without
   * one.
   */
  final MinecraftServer server = new MinecraftServer();
  Item cat;

  @BeforeEach
  void loadMod() throws Exception {
    // Set first, so the settings and mod folder written below sit under the game folder the mod is
    // given.
    FMLPaths.setGameDir(game);
    Files.createDirectories(game.resolve("config/cc_jukebox"));
    // With downloads off, a disc whose sound is not in the mod folder ends in an error rather than
    // a network request.
    Files.writeString(game.resolve("config/cc_jukebox/audio.properties"), "allowVanillaDownloads=false\n");
    modTrack = game.resolve("mods/tunes/assets/minecraft/sounds/records/cat.ogg");
    Files.createDirectories(modTrack.getParent());
    try (var in = getClass().getResourceAsStream("/mono.ogg")) {
      Files.write(modTrack, in.readAllBytes());
    }
    ModList.get().setModFiles(List.of(game.resolve("mods/tunes")));
    // Constructed only after the game folder and mod list are set, as the loader does.
    new CCJukebox();
    var sources = ComputerCraftAPI.getGenericSources();
    // The stub's source list is static and never cleared, so each test's mod adds to it; the last
    // entry belongs to this test.
    peripheral = sources.get(sources.size() - 1);
    // Ten seconds makes the song player count the disc as playing for ceil(10 × 20) + 20 = 220
    // ticks, far longer than the half-second track.
    cat = disc("cat", 10);
  }

  @AfterEach
  void stopServer() {
    // Ends the server after every test; the first test shows that this discards decoded tracks.
    NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
  }

  Item disc(String name, float seconds) {
    // The item registry is static, but each call registers a new Item object, so reused names do
    // not collide.
    var item = BuiltInRegistries.ITEM.register(ResourceLocation.parse("minecraft:music_disc_" + name), new Item());
    var sound = new SoundEvent(ResourceLocation.parse("minecraft:music_disc." + name));
    registries.registerSong(item, new JukeboxSong(new Holder<>(sound), Component.literal("C418 - " + name), seconds));
    return item;
  }

  JukeboxBlockEntity jukebox(MinecraftServer server, Item item) {
    // A new level starts at game time 0, so the song starts at tick 0 and the game time is also
    // the elapsed time: 90 ticks are 4.5 seconds.
    var level = new Level(server, new ResourceKey<>(ResourceLocation.parse("minecraft:overworld")), registries);
    var box = new JukeboxBlockEntity(level, new BlockPos(1, 64, -2));
    // With null the slot stays empty and no song is started.
    if (item != null) box.setTheItem(new ItemStack(item));
    return box;
  }

  /**
   * The stub passes the box as the method's first parameter and nil for any argument not given.
   */
  Object call(String name, JukeboxBlockEntity box, Object... arguments) throws Exception {
    return ComputerCraftAPI.call(peripheral, name, box, arguments);
  }

  Map<?, ?> read(JukeboxBlockEntity box, Object cursor, Object token) throws Exception {
    return (Map<?, ?>) call("readAudio", box, cursor, token);
  }

  /** Reads until the track has been decoded. */
  Map<?, ?> readLoaded(JukeboxBlockEntity box) throws Exception {
    // Up to 400 reads 25 ms apart, about ten seconds; the sleep runs only after a read that is
    // still loading.
    for (int i = 0; i < 400; i++, Thread.sleep(25)) {
      var answer = read(box, null, null);
      // Any other status, error included, is returned for the caller to check.
      if (!answer.get("status").equals("loading")) return answer;
    }
    throw new AssertionError("still loading");
  }

  /**
   * The cursor is compared as a boxed Integer, so a cursor returned as another number type fails
   * this check.
   */
  static void assertAudio(int cursor, Map<?, ?> answer) {
    assertEquals("audio", answer.get("status"));
    assertEquals(cursor, answer.get("cursor"));
  }

  @Test
  void modStartReadsModAssetsAndTheServerStopClosesTheAudioService() throws Exception {
    var box = jukebox(server, cat);
    var first = readLoaded(box);
    assertEquals("audio", first.get("status"));
    // Stopping the server drops what was decoded: the next read decodes again, and that load
    // carries a different token.
    NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    assertEquals("loading", read(box, null, null).get("status"));
    assertNotEquals(first.get("token"), readLoaded(box).get("token"));
  }

  @Test
  void identifiesAsTheJukeboxPeripheral() {
    assertEquals("cc_jukebox:jukebox", peripheral.id());
    assertEquals("jukebox", peripheral.getType().primaryType());
  }

  @Test
  void hasRecordOnlyWithADiscInAStandingJukebox() throws Exception {
    assertEquals(false, call("hasRecord", jukebox(server, null)));
    var box = jukebox(server, cat);
    assertEquals(true, call("hasRecord", box));
    // A removed jukebox reports no record even though its disc is still set.
    box.setRemoved();
    assertEquals(false, call("hasRecord", box));
  }

  @Test
  void isPlayingWhileTheSongPlays() throws Exception {
    var box = jukebox(server, cat);
    assertEquals(true, call("isPlaying", box));
    box.setRemoved();
    assertEquals(false, call("isPlaying", box));
    // The disc stays in after its song has ended.
    var finished = jukebox(server, cat);
    // 1,000 ticks are past the 220 ticks the ten-second song plays, so the song player reports it
    // stopped.
    finished.getLevel().setGameTime(1_000);
    assertEquals(true, call("hasRecord", finished));
    assertEquals(false, call("isPlaying", finished));
  }

  @Test
  void getRecordDescribesTheSongOrIsNil() throws Exception {
    var box = jukebox(server, cat);
    box.getLevel().setGameTime(90);
    assertEquals(
        Map.of("item", "minecraft:music_disc_cat", "sound", "minecraft:music_disc.cat", "title", "C418 - cat",
            "duration", 10.0, "playing", true, "elapsed", 4.5),
        call("getRecord", box));
    assertNull(call("getRecord", jukebox(server, null)));
    // A disc item with no registered song is treated as no record.
    assertNull(call("getRecord", jukebox(server, new Item())));
    box.setRemoved();
    assertNull(call("getRecord", box));
  }

  @Test
  void readAudioStreamsChunksOfThePlayingTrack() throws Exception {
    // An empty jukebox answers with only a status, without cursor or token.
    assertEquals(Map.of("status", "stopped"), read(jukebox(server, null), null, null));
    var box = jukebox(server, cat);
    assertEquals("loading", read(box, null, null).get("status"));
    var answer = readLoaded(box);
    assertAudio(0, answer);
    // One chunk is 12,000 one-byte samples, a quarter second at 48 kHz, and next points just past
    // it.
    assertEquals(12_000, answer.get("next"));
    assertEquals(12_000, ((ByteBuffer) answer.get("audio")).remaining());
    assertEquals(48_000, answer.get("sampleRate"));
    var token = (String) answer.get("token");
    // The token ends with the dimension, the packed block position, the sound and the song's start
    // tick 0.
    assertTrue(token.endsWith("|minecraft:overworld@" + new BlockPos(1, 64, -2).asLong() + "|minecraft:music_disc.cat|0"), token);
    // Tick 10 is half a second, 24,000 samples, the whole decoded track, so the stream has ended
    // although the song player still counts the disc as playing.
    box.getLevel().setGameTime(10);
    assertEquals("ended", read(box, null, null).get("status"));
    // The far disc's sound is not in the mod folder and cannot be downloaded here.
    var missing = readLoaded(jukebox(server, disc("far", 10)));
    assertEquals("error", missing.get("status"));
    assertTrue(((String) missing.get("error")).startsWith("Sound assets unavailable"));
    // Another server object starts with an empty cache.
    var elsewhere = jukebox(new MinecraftServer(), cat);
    assertEquals("loading", read(elsewhere, null, null).get("status"));
    readLoaded(elsewhere);
  }

  @Test
  void readAudioKeepsTheCursorOnlyForTheSamePlaybackNearLive() throws Exception {
    var box = jukebox(server, cat);
    var token = readLoaded(box).get("token");
    // At tick 0 the live position is 0; a cursor one chunk ahead of it waits instead of getting
    // audio.
    assertEquals("waiting", read(box, 12_000, token).get("status"));
    assertAudio(0, read(box, 12_000, "another playback"));
    // One sample further is outside that window, so the cursor is dropped and audio starts at live
    // position 0.
    assertAudio(0, read(box, 12_001, token));
    box.getLevel().setGameTime(5);
    // At tick 5 live is 12,000 samples, and cursor 0, trailing by exactly one chunk, is still
    // kept.
    assertAudio(0, read(box, 0, token));
    box.getLevel().setGameTime(6);
    // At tick 6 live is 14,400, so cursor 0 trails by more than a chunk and the stream jumps to
    // live.
    assertAudio(14_400, read(box, 0, token));
  }

  @Test
  void decodedTracksAreCachedAndTheLeastRecentlyUsedIsEvicted() throws Exception {
    var box = jukebox(server, cat);
    assertEquals("audio", readLoaded(box).get("status"));
    Files.delete(modTrack);
    // Answered from the decoded cache although the file is gone.
    assertEquals("audio", read(box, null, null).get("status"));
    // Each of these discs has no asset and ends in an error; after sixteen of them the cat track,
    // read least recently, is no longer held.
    for (int i = 0; i < 16; i++) assertEquals("error", readLoaded(jukebox(server, disc("other" + i, 10))).get("status"));
    assertEquals("loading", read(box, null, null).get("status"));
    // With the mod file deleted and downloads off, the reload fails with a not-cached error.
    assertTrue(((String) readLoaded(box).get("error")).contains("not cached"));
  }
}
