/*
 * Finds the Ogg bytes for a sound event id. It searches a config override folder first, then each
 * mod's assets root, and finally falls back to a bundled index of vanilla disc files that can be
 * fetched from the public asset server and cached by hash. The constructor creates the folders,
 * reads or writes the download setting and loads the index; load then follows sounds.json
 * definitions, through event references, down to one file. Every read is capped in size, and each
 * identifier is checked before it becomes a path.
 */
package dev.griffin.ccjukebox.audio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public final class AudioAssets {
  /**
   * A 32 MiB cap that applies to each Ogg file read from disk, from the cache or from the network.
   */
  public static final int MAX_BYTES = 32 * 1024 * 1024;

  /**
   * Pitch and volume are the product of every multiplier met along the event chain, and 1.0 when
   * none is set.
   */
  public record Audio(byte[] ogg, double pitch, double volume) {}

  private final Path directory;
  private final List<Path> roots;
  private final boolean downloads;
  private final JsonObject vanilla;

  public AudioAssets(Path configDirectory, List<Path> modAssetRoots) throws IOException {
    directory = configDirectory.resolve("cc_jukebox");
    Files.createDirectories(directory.resolve("assets"));
    var settings = directory.resolve("audio.properties");
    var properties = new Properties();
    if (Files.isRegularFile(settings)) {
      try (var in = Files.newInputStream(settings)) {
        properties.load(in);
      }
    } else {
      Files.writeString(
          settings,
          """
          # Download missing vanilla disc audio from Mojang's CDN. No mod audio is downloaded.
          allowVanillaDownloads=true
          """);
    }
    // A missing key and a freshly written file both leave the default of true; any value other
    // than "true", in any case, turns downloads off.
    downloads = Boolean.parseBoolean(properties.getProperty("allowVanillaDownloads", "true"));
    roots = new ArrayList<>();
    // The config assets folder comes first, so a file placed there overrides the same id from any
    // mod.
    roots.add(directory.resolve("assets"));
    roots.addAll(modAssetRoots);
    try (var in = AudioAssets.class.getResourceAsStream("/cc_jukebox/vanilla-records.json")) {
      if (in == null) throw new IOException("Missing vanilla audio index");
      vanilla =
          JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
              .getAsJsonObject();
    }
  }

  public Audio load(String sound) throws IOException {
    return resolve(sound, new HashSet<>(), 1.0, 1.0);
  }

  /**
   * The seen set stops runaway references: a repeated id, or a ninth nested event, fails. For
   * example, minecraft:a pointing to minecraft:b, which points back to minecraft:a, throws when it
   * reaches a the second time.
   */
  private Audio resolve(String sound, Set<String> seen, double pitch, double volume)
      throws IOException {
    var id = id(sound);
    if (seen.size() >= 8 || !seen.add(sound))
      throw new IOException("Cyclic or deeply nested sound event");
    for (var root : roots) {
      Path json = root.resolve(id[0]).resolve("sounds.json");
      if (!Files.isRegularFile(json)) continue;
      JsonObject definitions;
      try {
        definitions =
            JsonParser.parseString(new String(read(json, 1 << 20), StandardCharsets.UTF_8))
                .getAsJsonObject();
      } catch (RuntimeException e) {
        throw new IOException("Invalid sounds.json for " + id[0], e);
      }
      // A root whose sounds.json lacks this event is skipped so a later root can define it, but an
      // unparseable sounds.json ends the search with an error.
      if (!definitions.has(id[1])) continue;
      try {
        var event = definitions.getAsJsonObject(id[1]);
        JsonArray entries = event.getAsJsonArray("sounds");
        if (entries == null || entries.size() != 1)
          throw new IOException("This radio supports single-track sound events only: " + sound);
        var entry = entries.get(0);
        String name;
        String type = "file";
        if (entry.isJsonPrimitive()) {
          name = entry.getAsString();
        } else {
          var object = entry.getAsJsonObject();
          name = object.get("name").getAsString();
          if (object.has("type")) type = object.get("type").getAsString();
          // Multipliers compound down the chain: an entry with pitch 0.5 that refers to an event
          // with pitch 2 plays at 1.0.
          if (object.has("pitch")) pitch *= object.get("pitch").getAsDouble();
          if (object.has("volume")) volume *= object.get("volume").getAsDouble();
        }
        if (!name.contains(":")) name = "minecraft:" + name;
        if (type.equals("event")) return resolve(name, seen, pitch, volume);
        if (!type.equals("file")) throw new IOException("Unsupported sound entry type");
        return new Audio(audioFile(name), pitch, volume);
      } catch (IllegalStateException | NullPointerException | NumberFormatException e) {
        throw new IOException("Invalid sound definition: " + sound, e);
      }
    }
    // When no root defines the event, a vanilla disc id maps straight to its record file. For
    // example, minecraft:music_disc.cat becomes minecraft:records/cat, which is used only if the
    // bundled index lists it.
    if (sound.startsWith("minecraft:music_disc.")) {
      String file = "minecraft:records/" + sound.substring("minecraft:music_disc.".length());
      if (vanilla.has(file)) return new Audio(audioFile(file), pitch, volume);
    }
    throw new IOException(
        "Sound assets unavailable: " + sound + ". Install its assets in config/cc_jukebox/assets.");
  }

  /**
   * Appends .ogg if it is absent and looks for sounds/<path> under each root in order. Only after
   * that does it use the index hash, trying the local cache before any download.
   */
  private byte[] audioFile(String soundFile) throws IOException {
    var id = id(soundFile);
    String name = id[1].endsWith(".ogg") ? id[1] : id[1] + ".ogg";
    for (var root : roots) {
      Path file = root.resolve(id[0]).resolve("sounds").resolve(name);
      if (Files.isRegularFile(file)) return read(file, MAX_BYTES);
    }
    JsonElement metadata = vanilla.get(soundFile);
    if (metadata == null) throw new IOException("Missing Ogg asset: " + soundFile);
    var object = metadata.getAsJsonObject();
    String hash = object.get("hash").getAsString();
    if (!hash.matches("[a-f0-9]{40}")) throw new IOException("Invalid vanilla asset hash");
    Path cache = directory.resolve("cache").resolve(hash + ".ogg");
    if (Files.isRegularFile(cache)) {
      byte[] data = read(cache, MAX_BYTES);
      // A cached file whose digest no longer matches is ignored and downloaded again.
      if (sha1(data).equals(hash)) return data;
    }
    if (!downloads)
      throw new IOException(
          "Vanilla audio is not cached; enable allowVanillaDownloads or supply an override");
    byte[] data;
    var url = URI.create("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash).toURL();
    var connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(15000);
      // Redirects are not followed, so any reply other than 200, including 3xx, fails the load.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", "CC-Jukebox/1.0.0");
      int status = connection.getResponseCode();
      if (status != 200) throw new IOException("Mojang audio download failed: HTTP " + status);
      try (var in = connection.getInputStream()) {
        data = bounded(in, MAX_BYTES);
      }
    } finally {
      connection.disconnect();
    }
    // Both the indexed size and the SHA-1 digest must match before anything is written to the
    // cache.
    if (data.length != object.get("size").getAsInt() || !sha1(data).equals(hash))
      throw new IOException("Vanilla audio checksum mismatch");
    Files.createDirectories(cache.getParent());
    // Writing to a temp file in the same folder and then moving it keeps a partly written download
    // off the cache path; the finally block removes the temp file if the move fails.
    Path temporary = Files.createTempFile(cache.getParent(), "audio-", ".tmp");
    try {
      Files.write(temporary, data);
      Files.move(temporary, cache, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(temporary);
    }
    return data;
  }

  /**
   * Requires lowercase id characters and splits the id into namespace and path, rejecting a
   * leading slash or any .. segment so the resolved path stays under its root.
   */
  private static String[] id(String value) throws IOException {
    if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
      throw new IOException("Invalid sound identifier");
    var parts = value.split(":", 2);
    if (parts[1].startsWith("/") || Arrays.asList(parts[1].split("/")).contains(".."))
      throw new IOException("Invalid sound path");
    return parts;
  }

  private static String sha1(byte[] bytes) throws IOException {
    try {
      var digest = MessageDigest.getInstance("SHA-1").digest(bytes);
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  private static byte[] read(Path path, int limit) throws IOException {
    try (var in = Files.newInputStream(path)) {
      return bounded(in, limit);
    }
  }

  /**
   * Reads one byte past the limit, so an input of exactly limit bytes passes while limit+1 is
   * caught without reading the whole stream.
   */
  private static byte[] bounded(InputStream in, int limit) throws IOException {
    byte[] bytes = in.readNBytes(limit + 1);
    if (bytes.length > limit) throw new IOException("Audio resource exceeds size limit");
    return bytes;
  }
}
