/*
 * Builds WAV files byte by byte with the wav helper and checks how Wav treats them. Files that are
 * not RIFF, not 16-bit, or cut off before the data chunk must fail with ERR_VOICEPRINT_WAV and a
 * set message. An odd-sized chunk and its pad byte are skipped, a stereo file yields only its
 * first channel, and a data size of zero is read to the end of the file.
 */
package expo.modules.voiceprint

import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes a 16 kHz WAV of interleaved samples, with an optional odd-sized chunk before the data. */
internal fun TemporaryFolder.wav(
  samples: ShortArray, channels: Int = 1, bits: Int = 16, chunk: ByteArray? = null, dataSize: Int = samples.size * 2,
): File {
  // A chunk takes an 8-byte header, its bytes and one pad byte when its size is odd: 3 bytes take
  // 12.
  val chunkBytes = chunk?.let { 8 + it.size + it.size % 2 } ?: 0
  val buf = ByteBuffer.allocate(44 + chunkBytes + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
  // The RIFF size counts every byte after its first 8.
  buf.put("RIFF".toByteArray()).putInt(buf.capacity() - 8).put("WAVE".toByteArray())
  // Byte rate and block align assume 2 bytes a sample whatever bits says, so only the bits field
  // changes.
  buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(16000)
    .putInt(16000 * channels * 2).putShort((channels * 2).toShort()).putShort(bits.toShort())
  // Moving the position past the pad byte leaves it zero.
  if (chunk != null) buf.put("LIST".toByteArray()).putInt(chunk.size).put(chunk).position(buf.position() + chunk.size % 2)
  // The declared size can differ from the samples written.
  buf.put("data".toByteArray()).putInt(dataSize)
  samples.forEach { buf.putShort(it) }
  return newFile().apply { writeBytes(buf.array()) }
}

class WavTest {
  @get:Rule val dir = TemporaryFolder()

  /**
   * Sample 0 is -16000, which reads back as -16000 / 32768 = -0.48828125.
   */
  private val ramp = ShortArray(1600) { (it * 20 - 16000).toShort() }
  private val expected = FloatArray(1600) { ramp[it] / 32768f }

  private fun rejected(file: File) = assertThrows(CodedException::class.java) { Wav(file.path) }
    .let { "${it.code}: ${it.message}" }

  @Test fun rejectsWhatIsNotA16BitPcmWav() {
    assertEquals("ERR_VOICEPRINT_WAV: Not a WAV file.", rejected(dir.newFile().apply { writeText("meeting notes, not audio") }))
    assertEquals("ERR_VOICEPRINT_WAV: Only 16-bit PCM WAV is supported.", rejected(dir.wav(ramp, bits = 8)))
    // Keeping 36 bytes ends the file after the fmt chunk, before "data".
    val noData = dir.wav(ramp).apply { writeBytes(readBytes().copyOf(36)) }
    assertEquals("ERR_VOICEPRINT_WAV: The WAV file has no audio in it.", rejected(noData))
  }

  @Test fun skipsAnOddChunkWithItsPadByte() {
    Wav(dir.wav(ramp, chunk = byteArrayOf(1, 2, 3)).path).use { assertArrayEquals(expected, it.read(0, 100), 0f) }
  }

  @Test fun readsTheFirstChannelOfAStereoFile() {
    // The second channel holds 7s, which must not appear in what is read.
    val stereo = ShortArray(3200) { if (it % 2 == 0) ramp[it / 2] else 7 }
    Wav(dir.wav(stereo, channels = 2).path).use { assertArrayEquals(expected, it.read(0, 100), 0f) }
  }

  @Test fun aDataSizeOfZeroReadsToTheEnd() {
    Wav(dir.wav(ramp, dataSize = 0).path).use {
      // 1600 samples at 16 kHz last 100 ms.
      assertEquals(100, it.durationMs)
      assertArrayEquals(expected, it.read(0, it.durationMs), 0f)
    }
  }
}
