/*
 * Resolves sounds through a temporary config folder and mod root. The test classpath holds its own
 * vanilla index, listing mono.ogg as minecraft:records/cat, and the asset server's https address is
 * served from a loopback server.
 */
package dev.griffin.ccjukebox.audio;

import static dev.griffin.ccjukebox.audio.VorbisDecoderTest.fixture;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts one loopback HTTP server for the whole class, which answers only the hash's path with the
 * bytes in served and counts every request, and points every https URL in the JVM at it. Each test
 * builds an AudioAssets over its own temporary config folder and one mod assets root and writes
 * files there. The tests then check which bytes load returns, how chained sound events combine
 * pitch and volume, and when a vanilla track is downloaded, checked or taken from the cache.
 */
class AudioAssetsTest {
  static final String HASH = "6b6b8041d14345d52ce8578c24fae955aa2e4e69";
  static final String CAT = "minecraft:music_disc.cat";
  static HttpServer server;
  /**
   * volatile because tests set it while the server's thread reads it.
   */
  static volatile byte[] served;
  /**
   * Counts every request, found or not, across all tests, so a test that checks it resets it
   * first.
   */
  static final AtomicInteger requests = new AtomicInteger();
  @TempDir Path dir;

  @BeforeAll
  static void serveAssetsOnLoopback() throws IOException {
    var loopback = InetAddress.getLoopbackAddress();
    // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      // Only the hash under a folder named by its first two characters is found; any other path
      // gets 404 with no body, length -1.
      boolean found = exchange.getRequestURI().getPath().equals("/6b/" + HASH);
      exchange.sendResponseHeaders(found ? 200 : 404, found ? served.length : -1);
      if (found) exchange.getResponseBody().write(served);
      exchange.close();
    });
    server.start();
    // The factory can be set only once per JVM, so it is installed once for the class; returning
    // null for other protocols keeps their default handlers.
    URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) throws IOException {
        // The https request is reopened as plain http on the loopback port, with the same path and
        // query.
        return new URL("http", loopback.getHostAddress(), server.getAddress().getPort(), url.getFile()).openConnection();
      }
    });
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  static void write(Path file, byte[] bytes) throws IOException {
    Files.createDirectories(file.getParent());
    Files.write(file, bytes);
  }

  AudioAssets assets() throws IOException {
    // AudioAssets keeps its own files under cc_jukebox inside this config folder.
    return new AudioAssets(dir.resolve("config"), List.of(dir.resolve("mod/assets")));
  }

  @Test
  void configFolderOverridesModAssets() throws IOException {
    var assets = assets();
    var file = "minecraft/sounds/records/cat.ogg";
    write(dir.resolve("mod/assets").resolve(file), "mod".getBytes());
    assertArrayEquals("mod".getBytes(), assets.load(CAT).ogg());
    write(dir.resolve("config/cc_jukebox/assets").resolve(file), "config".getBytes());
    // Written after the instance was made, yet the next load returns it, so files are looked up on
    // each load.
    assertArrayEquals("config".getBytes(), assets.load(CAT).ogg());
  }

  @Test
  void followsSingleTrackEventChainsAndRefusesTheRest() throws IOException {
    var deep = new StringBuilder();
    // Links deep0 through deep9 by event entries; deep9 is defined only in the mod root, so deep2
    // needs seven links and deep0 needs nine.
    for (int i = 0; i < 9; i++) deep.append("\"deep" + i + "\": {\"sounds\": [{\"name\": \"test:deep" + (i + 1) + "\", \"type\": \"event\"}]},");
    write(dir.resolve("config/cc_jukebox/assets/test/sounds.json"), ("{" + deep
        + "\"a\": {\"sounds\": [{\"name\": \"test:b\", \"type\": \"event\", \"pitch\": 0.5, \"volume\": 0.8}]},"
        + "\"two\": {\"sounds\": [\"test:tone\", \"test:tone\"]},"
        + "\"loop\": {\"sounds\": [{\"name\": \"test:loop\", \"type\": \"event\"}]}}").getBytes());
    // A root whose sounds.json lacks the event is passed over for the next.
    write(dir.resolve("mod/assets/test/sounds.json"),
        "{\"b\": {\"sounds\": [{\"name\": \"test:tone\", \"pitch\": 4, \"volume\": 0.5}]}, \"deep9\": {\"sounds\": [\"test:tone\"]}}".getBytes());
    write(dir.resolve("mod/assets/test/sounds/tone.ogg"), "tone".getBytes());
    var assets = assets();
    var audio = assets.load("test:a");
    assertArrayEquals("tone".getBytes(), audio.ogg());
    // Pitch and volume multiply along the chain: 0.5 × 4 = 2.0 and 0.8 × 0.5 = 0.4.
    assertEquals(2.0, audio.pitch(), 1e-9);
    assertEquals(0.4, audio.volume(), 1e-9);
    // Seven links from deep2 are followed.
    assertArrayEquals("tone".getBytes(), assets.load("test:deep2").ogg());
    // Refused in turn: nine links, two sounds in one event, an event naming itself, an unknown
    // event, an id with a capital letter, and a path that climbs a folder.
    for (var refused : List.of("test:deep0", "test:two", "test:loop", "test:missing", "Test:a", "test:../a"))
      assertThrows(IOException.class, () -> assets.load(refused), refused);
  }

  @Test
  void vanillaDiscsComeFromTheCheckedCacheOrAVerifiedDownload() throws IOException {
    var settings = dir.resolve("config/cc_jukebox/audio.properties");
    var cache = dir.resolve("config/cc_jukebox/cache/" + HASH + ".ogg");
    var mono = fixture("mono.ogg");
    var assets = assets();
    // Making the instance wrote the settings file with downloads allowed.
    assertTrue(Files.readString(settings).contains("allowVanillaDownloads=true"));
    requests.set(0);
    // Same size, one byte changed: only the digest tells.
    served = mono.clone();
    served[100] ^= 1;
    // The changed byte fails the digest check, and nothing is written to the cache.
    assertTrue(assertThrows(IOException.class, () -> assets.load(CAT)).getMessage().contains("checksum"));
    assertFalse(Files.exists(cache));
    served = mono;
    assertArrayEquals(mono, assets.load(CAT).ogg());
    assertArrayEquals(mono, Files.readAllBytes(cache));
    // One request for the bad copy and one for the good.
    assertEquals(2, requests.get());
    // A cached file with the right digest is used without a download.
    assertArrayEquals(mono, assets.load(CAT).ogg());
    assertEquals(2, requests.get());

    // A new instance is made after this, so the changed setting is read.
    Files.writeString(settings, "allowVanillaDownloads=false\n");
    // A file under the hash's name whose bytes do not match the digest is not used.
    write(cache, fixture("stereo.ogg"));
    var offline = assets();
    assertTrue(assertThrows(IOException.class, () -> offline.load(CAT)).getMessage().contains("not cached"));
    // With downloads off, no request is made.
    assertEquals(2, requests.get());
  }
}
