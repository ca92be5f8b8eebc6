/*
 * Turns Ogg Vorbis bytes into unsigned 8-bit mono PCM at 48 kHz, applying pitch by resampling and
 * volume by scaling. It feeds the Ogg sync layer 8 KiB at a time, accepts one logical stream,
 * reads the three Vorbis headers first, then mixes the channels down and linearly interpolates
 * each output sample. Decoding stops on interruption, after 60 seconds, or past 20 minutes of
 * output, and the codec state is cleared in a finally block.
 */
package dev.griffin.ccjukebox.audio;

import dev.griffin.ccjukebox.internal.jcraft.jogg.Packet;
import dev.griffin.ccjukebox.internal.jcraft.jogg.Page;
import dev.griffin.ccjukebox.internal.jcraft.jogg.StreamState;
import dev.griffin.ccjukebox.internal.jcraft.jogg.SyncState;
import dev.griffin.ccjukebox.internal.jcraft.jorbis.Block;
import dev.griffin.ccjukebox.internal.jcraft.jorbis.Comment;
import dev.griffin.ccjukebox.internal.jcraft.jorbis.DspState;
import dev.griffin.ccjukebox.internal.jcraft.jorbis.Info;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Decodes Ogg Vorbis audio into unsigned 8-bit mono samples at {@link #RATE}. */
public final class VorbisDecoder {
  public static final int RATE = 48_000;

  /**
   * Twenty minutes at 48000 Hz is 57,600,000 one-byte samples.
   */
  public static final int MAX_SAMPLES = RATE * 20 * 60;

  private VorbisDecoder() {}

  public static byte[] decode(byte[] encoded, double pitch, double volume) throws IOException {
    // Pitch outside 0.25 to 4, volume outside 0 to 4, and non-finite values are all refused.
    if (!Double.isFinite(pitch) || pitch < 0.25 || pitch > 4 || !Double.isFinite(volume) || volume < 0 || volume > 4) throw new IOException("Unsupported sound pitch or volume");
    var sync = new SyncState();
    sync.init();
    var stream = new StreamState();
    var info = new Info();
    info.init();
    var comments = new Comment();
    comments.init();
    var page = new Page();
    var packet = new Packet();
    var dsp = new DspState();
    var block = new Block(dsp);
    var input = new ByteArrayInputStream(encoded);
    var output = new ByteArrayOutputStream(1024 * 1024);
    int headers = 0, serial = 0;
    boolean initialized = false, ended = false;
    // The pcmout call fills samples[0] with one buffer per channel and sets positions to each
    // channel's start offset, as the mixing loop reads them.
    float[][][] samples = new float[1][][];
    int[] positions = null;
    long sourceSample = 0;
    double resampleInput = 0, step = 0, previousSample = 0;
    long deadline = System.nanoTime() + 60_000_000_000L;
    try {
      while (!ended) {
        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) throw new IOException("Audio decode cancelled or timed out");
        int result = sync.pageout(page);
        // Zero means the sync layer needs more bytes; running out of input before the
        // end-of-stream page is an error.
        if (result == 0) {
          int offset = sync.buffer(8192), count = input.read(sync.data, offset, 8192);
          if (count < 0) throw new IOException("Truncated Ogg stream");
          sync.wrote(count);
          continue;
        }
        if (result < 0) throw new IOException("Corrupt Ogg page");
        if (!initialized) {
          serial = page.serialno();
          stream.init(serial);
          initialized = true;
        }
        if (page.serialno() != serial) throw new IOException("Chained Ogg streams are not supported");
        if (stream.pagein(page) < 0) throw new IOException("Invalid Ogg stream");
        while (true) {
          result = stream.packetout(packet);
          if (result == 0) break;
          if (result < 0) throw new IOException("Missing Ogg packet");
          if (headers < 3) {
            if (info.synthesis_headerin(comments, packet) < 0) throw new IOException("Not an Ogg/Vorbis audio file");
            if (++headers == 3) {
              if (info.channels < 1 || info.channels > 8 || info.rate < 8000 || info.rate > 192000) throw new IOException("Unsupported audio format");
              if (dsp.synthesis_init(info) != 0) throw new IOException("Invalid Vorbis setup");
              block.init(dsp);
              positions = new int[info.channels];
              // This is how many input samples are consumed per output sample: a 44100 Hz track at
              // pitch 1 gives 0.91875, and at pitch 2 gives 1.8375, playing an octave up in half
              // the time.
              step = info.rate * pitch / RATE;
            }
            continue;
          }
          if (block.synthesis(packet) != 0) throw new IOException("Invalid Vorbis audio packet");
          dsp.synthesis_blockin(block);
          int frames;
          while ((frames = dsp.synthesis_pcmout(samples, positions)) > 0) {
            for (int i = 0; i < frames; i++, sourceSample++) {
              double mixed = 0;
              for (int channel = 0; channel < info.channels; channel++) mixed += samples[0][channel][positions[channel] + i];
              // Averaging the channels keeps a full-scale stereo signal within -1 to 1 before
              // volume is applied; volume above 1 can push samples into the clamp below.
              mixed = mixed * volume / info.channels;
              // Emits each output sample whose input position falls at or before this source
              // sample, interpolating from the previous one. With step 0.5 and sourceSample 3,
              // positions 2.5 and 3.0 are written.
              while (resampleInput <= sourceSample) {
                double value = sourceSample == 0 ? mixed : previousSample + (mixed - previousSample) * (resampleInput - (sourceSample - 1));
                // Maps -1 to 1 onto 1 to 255 around 128, clamping louder values.
                output.write(128 + Math.max(-128, Math.min(127, (int) Math.round(value * 127.0))));
                if (output.size() > MAX_SAMPLES) throw new IOException("Track exceeds the 20 minute audio limit");
                resampleInput += step;
              }
              previousSample = mixed;
            }
            dsp.synthesis_read(frames);
          }
        }
        ended = page.eos() != 0;
      }
      if (headers != 3 || output.size() == 0) throw new IOException("Empty Vorbis track");
      byte[] bytes = output.toByteArray();
      // The last page's granule position counts the stream's real samples, and trimming to
      // ceil(granule / step) drops the excess. For example, 441000 samples at step 0.91875 keep
      // 480000 bytes.
      long finalSample = page.granulepos();
      if (finalSample >= 0) {
        int limit = (int) Math.min(bytes.length, Math.ceil(finalSample / step));
        if (limit != bytes.length) bytes = Arrays.copyOf(bytes, limit);
      }
      return bytes;
    } finally {
      block.clear();
      dsp.clear();
      info.clear();
      stream.clear();
      sync.clear();
    }
  }
}
