/*
 * Decodes the small Ogg fixtures (half a second of a 440 Hz tone at half scale: mono at 44.1 kHz,
 * and stereo at 48 kHz with a silent right channel) and checks length, level and refusals.
 */
package dev.griffin.ccjukebox.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class VorbisDecoderTest {
  static byte[] fixture(String name) throws IOException {
    try (var in = VorbisDecoderTest.class.getResourceAsStream("/" + name)) {
      return in.readAllBytes();
    }
  }

  /** The largest distance of a sample from the 128 midpoint. */
  static int peak(byte[] pcm) {
    int peak = 0;
    for (byte b : pcm) peak = Math.max(peak, Math.abs((b & 0xFF) - 128));
    return peak;
  }

  @Test
  void decodesToUnsignedMonoAt48kHzTrimmedToTheLastGranule() throws IOException {
    var pcm = VorbisDecoder.decode(fixture("mono.ogg"), 1, 1);
    // 22050 samples at 44.1 kHz are 24000 at 48 kHz.
    assertEquals(24_000, pcm.length);
    assertEquals(64, peak(pcm), 3);
    int crossings = 0;
    for (int i = 1; i < pcm.length; i++) if ((pcm[i - 1] & 0xFF) < 128 != (pcm[i] & 0xFF) < 128) crossings++;
    assertEquals(440, crossings, 4);
  }

  @Test
  void appliesPitchVolumeAndMixesChannelsDown() throws IOException {
    var mono = fixture("mono.ogg");
    assertEquals(12_000, VorbisDecoder.decode(mono, 2, 1).length);
    assertEquals(32, peak(VorbisDecoder.decode(mono, 1, 0.5)), 2);
    var silent = new byte[24_000];
    Arrays.fill(silent, (byte) 128);
    assertArrayEquals(silent, VorbisDecoder.decode(mono, 1, 0));
    // The tone in one of two channels is averaged to half its level.
    var stereo = VorbisDecoder.decode(fixture("stereo.ogg"), 1, 1);
    assertEquals(24_000, stereo.length);
    assertEquals(32, peak(stereo), 3);
  }

  @Test
  void refusesBadPitchOrVolumeAndInputThatIsNotWholeVorbis() throws IOException {
    var mono = fixture("mono.ogg");
    for (double[] bad : new double[][] {{0.2, 1}, {4.5, 1}, {Double.NaN, 1}, {1, -0.1}, {1, 5}})
      assertThrows(IOException.class, () -> VorbisDecoder.decode(mono, bad[0], bad[1]));
    assertThrows(IOException.class, () -> VorbisDecoder.decode(Arrays.copyOf(mono, mono.length / 2), 1, 1));
    assertThrows(IOException.class, () -> VorbisDecoder.decode("RIFF not an ogg".getBytes(), 1, 1));
  }
}
