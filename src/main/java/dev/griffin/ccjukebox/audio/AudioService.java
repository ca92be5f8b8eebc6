/*
 * Streams decoded disc audio to computers in fixed-size chunks. One service exists per server
 * object; it caches up to 16 decoded tracks by sound id, decodes missing ones on a single
 * background thread, and answers each read with a status of stopped, loading, error, ended,
 * waiting or audio. A token made from a per-service random id, the jukebox, the sound and the
 * start tick lets a client keep its cursor only while the same playback continues.
 */
package dev.griffin.ccjukebox.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AudioService implements AutoCloseable {
  public interface AssetsFactory {
    AudioAssets create() throws IOException;
  }

  /**
   * Chunk length in samples: at 48000 Hz, 12000 samples is 0.25 seconds.
   */
  public static final int CHUNK = 12_000;
  /**
   * A 96 MiB budget, in bytes, for decoded PCM across all cached tracks.
   */
  private static final long CACHE_LIMIT = 96L << 20;
  private static AssetsFactory factory;
  private static AudioService active;

  private static final class Entry {
    byte[] pcm;
    String error;
    /**
     * Once loading is false, either pcm or error holds the result.
     */
    boolean loading = true;
  }

  private final Object server;
  private final String boot = UUID.randomUUID().toString();
  /**
   * The access-order flag makes iteration start at the least recently read track, which both
   * eviction loops remove first.
   */
  private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);
  /**
   * One worker with a queue of four: while one decode runs and four wait, further submissions are
   * rejected and the caller sees loading.
   */
  private final ExecutorService executor = new ThreadPoolExecutor(
      1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4), r -> {
        var thread = new Thread(r, "CC-Jukebox audio");
        thread.setDaemon(true);
        return thread;
      });
  private AudioAssets assets;
  private boolean closed;
  private long bytes;

  private AudioService(Object server) {
    this.server = server;
  }

  public static synchronized void configure(AssetsFactory assetsFactory) {
    factory = assetsFactory;
  }

  public static synchronized void shutdown() {
    if (active != null) active.close();
    active = null;
  }

  /**
   * The comparison is by identity, so a different server object closes the old cache and starts a
   * fresh one.
   */
  private static synchronized AudioService instance(Object server) {
    if (active == null || active.server != server) {
      if (active != null) active.close();
      active = new AudioService(server);
    }
    return active;
  }

  public static Map<String, Object> read(
      Object server,
      String source,
      Map<String, Object> record,
      long gameTick,
      Optional<Integer> cursor,
      Optional<String> previousToken) {
    // Only a playing record is streamed, so a stopped jukebox never creates a service.
    if (record == null || !Boolean.TRUE.equals(record.get("playing")))
      return Map.of("status", "stopped");
    return instance(server).chunk(source, record, gameTick, cursor, previousToken);
  }

  private Map<String, Object> chunk(
      String source,
      Map<String, Object> record,
      long gameTick,
      Optional<Integer> cursor,
      Optional<String> previousToken) {
    var sound = (String) record.get("sound");
    double elapsed = ((Number) record.get("elapsed")).doubleValue();
    // Working back to the start tick keeps the token stable across reads of one playback: at tick
    // 1000 with 4.5 seconds elapsed, started is 910.
    long started = gameTick - Math.round(elapsed * 20.0);
    String token = boot + "|" + source + "|" + sound + "|" + started;
    var result = new LinkedHashMap<String, Object>();
    result.put("token", token);
    result.put("sound", sound);
    result.put("title", record.get("title"));
    result.put("elapsed", elapsed);
    result.put("sampleRate", VorbisDecoder.RATE);
    Entry entry;
    synchronized (this) {
      entry = entries.get(sound);
      if (entry == null) {
        // At 16 entries, the least recently used finished track is dropped; if all 16 are still
        // loading, the read reports busy.
        if (entries.size() >= 16) {
          var iterator = entries.entrySet().iterator();
          while (iterator.hasNext()) {
            var candidate = iterator.next().getValue();
            if (!candidate.loading) {
              if (candidate.pcm != null) bytes -= candidate.pcm.length;
              iterator.remove();
              break;
            }
          }
        }
        if (entries.size() >= 16) {
          result.put("status", "error");
          result.put("error", "Audio decoder busy; try again shortly");
          return result;
        }
        entry = new Entry();
        entries.put(sound, entry);
        var created = entry;
        try {
          executor.execute(() -> load(sound, created));
        } catch (RejectedExecutionException e) {
          // Removing the placeholder lets a later read submit the decode again.
          entries.remove(sound);
          result.put("status", "loading");
          return result;
        }
      }
      if (entry.loading) {
        result.put("status", "loading");
        return result;
      }
      if (entry.error != null) {
        result.put("status", "error");
        result.put("error", entry.error);
        return result;
      }
    }
    var pcm = entry.pcm;
    int live =
        (int)
            Math.min(
                VorbisDecoder.MAX_SAMPLES,
                Math.max(0, Math.round(elapsed * VorbisDecoder.RATE)));
    // The client's cursor is used only when it echoes the current token; otherwise, or when no
    // cursor is given, reading starts at the live position.
    int position =
        previousToken.filter(token::equals).map(ignored -> cursor.orElse(live)).orElse(live);
    // A cursor more than one chunk from live is snapped back: with live at 96000, a cursor of
    // 90000 is kept but 60000 jumps to 96000.
    if (position < live - CHUNK || position > live + CHUNK || position < 0) position = live;
    if (position >= pcm.length) {
      result.put("status", "ended");
      return result;
    }
    // Hold back once the client is more than 50 ms ahead of the live position.
    if (position > live + VorbisDecoder.RATE / 20) {
      result.put("status", "waiting");
      return result;
    }
    int end = Math.min(position + CHUNK, pcm.length);
    result.put("status", "audio");
    result.put("cursor", position);
    result.put("next", end);
    result.put("audio", ByteBuffer.wrap(Arrays.copyOfRange(pcm, position, end)));
    return result;
  }

  private void load(String sound, Entry entry) {
    byte[] decoded = null;
    String error = null;
    try {
      // The asset loader is built lazily on the worker thread, so a failing factory becomes this
      // track's error and is tried again for the next new track.
      if (assets == null) assets = factory.create();
      var asset = assets.load(sound);
      decoded = VorbisDecoder.decode(asset.ogg(), asset.pitch(), asset.volume());
    } catch (Exception | LinkageError e) {
      error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
    synchronized (this) {
      // A result that arrives after close, or for an entry that has been replaced, is dropped and
      // its bytes are not counted.
      if (closed || entries.get(sound) != entry) return;
      entry.pcm = decoded;
      entry.error = error;
      entry.loading = false;
      if (decoded != null) bytes += decoded.length;
      var iterator = entries.entrySet().iterator();
      // Evicts least recently used tracks other than the new one until usage is under 96 MiB;
      // error entries hold no pcm and stay.
      while (bytes > CACHE_LIMIT && iterator.hasNext()) {
        var candidate = iterator.next().getValue();
        if (candidate != entry && candidate.pcm != null) {
          bytes -= candidate.pcm.length;
          iterator.remove();
        }
      }
    }
  }

  @Override
  public synchronized void close() {
    closed = true;
    executor.shutdownNow();
    entries.clear();
    bytes = 0;
  }
}
