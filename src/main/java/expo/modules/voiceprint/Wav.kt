/*
 * Opens a 16-bit PCM WAV file for random access and keeps the handle open until close. The
 * constructor checks the RIFF/WAVE header and walks chunks to record channel count, sample rate,
 * and the offset and length of the audio data. After that, each read call seeks straight to a
 * millisecond window and returns the first channel as floats.
 */
package expo.modules.voiceprint

import expo.modules.kotlin.exception.CodedException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

// Reads 16-bit PCM WAV files straight off disk. It seeks per chunk
// instead of loading the whole file into memory.
internal class Wav(path: String) : AutoCloseable {
  private val file = RandomAccessFile(path, "r")
  private var dataStart = 0L
  private var dataBytes = 0L
  private var channels = 1
  var sampleRate = 16000
    private set

  /**
   * Closing here matters because a failed constructor never hands the caller an object it could
   * close.
   */
  init {
    try {
      parse()
    } catch (e: Throwable) {
      file.close()
      throw e
    }
  }

  // Length of the audio data in milliseconds, computed from the header values.
  val durationMs: Int
    get() {
      // Example: 64000 data bytes in stereo make 16000 frames, which is 1000 ms at 16000 Hz.
      val frames = dataBytes / (channels.toLong() * 2)
      return (frames * 1000 / sampleRate).toInt()
    }

  private fun parse() {
    val riffHeader = ByteArray(12)
    file.readFully(riffHeader)
    if (String(riffHeader, 0, 4, Charsets.US_ASCII) != "RIFF" ||
      String(riffHeader, 8, 4, Charsets.US_ASCII) != "WAVE"
    ) {
      throw CodedException("ERR_VOICEPRINT_WAV", "Not a WAV file.", null)
    }
    val chunkHeader = ByteArray(8)
    // The scan stops at the first data chunk, so a fmt chunk placed after it is never read and the
    // defaults stay in effect.
    while (file.filePointer + 8 <= file.length() && dataStart == 0L) {
      file.readFully(chunkHeader)
      val tag = String(chunkHeader, 0, 4, Charsets.US_ASCII)
      // The mask reads the size as unsigned 32 bits, so a value of 0xFFFFFFFF stays positive.
      val size = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
      // Skipped chunks of odd size also skip one pad byte, so a size of 7 moves the pointer 8
      // bytes.
      when (tag) {
        "fmt " -> {
          if (size < 16L || size > file.length() - file.filePointer) {
            throw CodedException("ERR_VOICEPRINT_WAV", "Not a WAV file.", null)
          }
          val fmt = ByteArray(size.toInt())
          file.readFully(fmt)
          val fmtBuf = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
          val audioFormat = fmtBuf.short
          channels = fmtBuf.short.toInt().coerceAtLeast(1)
          sampleRate = fmtBuf.int
          if (sampleRate <= 0) {
            throw CodedException("ERR_VOICEPRINT_WAV", "Not a WAV file.", null)
          }
          fmtBuf.int // byte rate
          fmtBuf.short // block align
          val bitsPerSample = fmtBuf.short
          // Only uncompressed 16-bit PCM can be decoded below.
          if (audioFormat.toInt() != 1 || bitsPerSample.toInt() != 16) {
            throw CodedException("ERR_VOICEPRINT_WAV", "Only 16-bit PCM WAV is supported.", null)
          }
        }
        "data" -> {
          dataStart = file.filePointer
          val remaining = file.length() - dataStart
          // A size of zero means the data runs to the end of the file, and the size is clamped to
          // the bytes actually present.
          dataBytes = if (size == 0L) remaining else minOf(size, remaining)
        }
        else -> file.seek(file.filePointer + size + (size and 1L)) // chunks are word-aligned
      }
    }
    if (dataStart == 0L) {
      throw CodedException("ERR_VOICEPRINT_WAV", "The WAV file has no audio in it.", null)
    }
  }

  // Reads only the [startMs, endMs] segment.
  fun read(startMs: Int, endMs: Int): FloatArray {
    val frameSize = channels.toLong() * 2
    val totalFrames = dataBytes / frameSize
    // At 16000 Hz, startMs 250 becomes frame 4000, and an endMs at or below that yields an empty
    // array.
    val startFrame = ((startMs.coerceAtLeast(0).toLong() * sampleRate) / 1000).coerceAtMost(totalFrames)
    val endFrame = ((endMs.toLong() * sampleRate) / 1000).coerceIn(startFrame, totalFrames)
    val frameCount = (endFrame - startFrame).toInt()
    if (frameCount <= 0) return FloatArray(0)

    val buf = ByteArray((frameCount * frameSize).toInt())
    file.seek(dataStart + startFrame * frameSize)
    file.readFully(buf)
    val pcm = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
    // Takes the first channel's sample of each frame.
    val out = FloatArray(frameCount)
    for (i in 0 until frameCount) {
      // Offset i times frameSize is the first channel's sample, and dividing by 32768 maps it into
      // [-1, 1).
      out[i] = pcm.getShort(i * frameSize.toInt()) / 32768f
    }
    return out
  }

  override fun close() = file.close()
}
