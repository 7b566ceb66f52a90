package expo.modules.voiceprint

import android.net.Uri
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

/**
 * Extracts a speaker's "voice print" — a vector of numbers describing how someone
 * sounds — using a speaker embedding model run on the device's CPU.
 */
class VoiceprintModule : Module() {

  /**
   * Every call that touches the extractor holds this lock, so a model swap or release in ensure
   * or OnDestroy never happens while another call is using the old one.
   */
  private val lock = Mutex()
  private var extractor: SpeakerEmbeddingExtractor? = null
  private var loadedModel: String? = null

  override fun definition() = ModuleDefinition {
    Name("RecapVoiceprint")

    // Loads the model up front so that a missing or broken model surfaces as a
    // clear error early; returns the embedding dimension.
    AsyncFunction("load") Coroutine { modelPath: String ->
      withContext(Dispatchers.Default) { lock.withLock { ensure(modelPath).dim() } }
    }

    // One voice print from a chunk of recorded audio. An end of 0 or less means
    // the end of the file.
    AsyncFunction("embed") Coroutine { modelPath: String, fileUri: String, startMs: Int, endMs: Int ->
      withContext(Dispatchers.Default) {
        lock.withLock {
          val extractor = ensure(modelPath)
          Wav(localPath(fileUri)).use { wav ->
            val end = if (endMs > 0) endMs else wav.durationMs
            (embed(extractor, wav.read(startMs, end), wav.sampleRate)
              ?: throw CodedException(
                "ERR_VOICEPRINT_AUDIO",
                "There wasn't enough audio to read a voice from.",
                null
              )).map { it.toDouble() }
          }
        }
      }
    }

    // Voice prints for a batch of (start, end) spans in one go.
    //
    // Returned packed - dim values per span, in span order - in a single array. A span
    // gets no print at all (its values stay zero) if it was too short or carried no
    // sound this model could read a voice from.
    AsyncFunction("embedSpans") Coroutine { modelPath: String, fileUri: String, spans: List<Int> ->
      withContext(Dispatchers.Default) {
        lock.withLock {
          val extractor = ensure(modelPath)
          val dim = extractor.dim()

          Wav(localPath(fileUri)).use { wav ->
            val prints = DoubleArray(spans.size / 2 * dim)

            // Integer division drops an odd trailing value, so an unpaired start is ignored.
            for (i in 0 until spans.size / 2) {
              val start = spans[i * 2]
              val end = spans[i * 2 + 1]
              // This also skips spans whose end is before their start, without reading any audio.
              if (end - start < MIN_DURATION_MS) continue

              val embedding = embed(extractor, wav.read(start, end), wav.sampleRate)
              // The size check keeps a print of the wrong length from spilling into the next
              // span's slot; such spans stay zero.
              if (embedding != null && embedding.size == dim) {
                for (d in 0 until dim) prints[i * dim + d] = embedding[d].toDouble()
              }
            }

            prints
          }
        }
      }
    }

    OnDestroy {
      runBlocking {
        lock.withLock {
          extractor?.release()
          extractor = null
          loadedModel = null
        }
      }
    }
  }

  private fun ensure(modelPath: String): SpeakerEmbeddingExtractor {
    val path = localPath(modelPath)
    val existing = extractor
    // The resolved path is compared, so a file: URI and its plain path reuse the same model.
    if (existing != null && loadedModel == path) return existing

    // If building the new extractor throws, extractor stays null and the next call tries again.
    extractor?.release()
    extractor = null

    return try {
      SpeakerEmbeddingExtractor(
        config = SpeakerEmbeddingExtractorConfig(
          model = path,
          numThreads = 2,
          debug = false,
          provider = "cpu",
        )
      ).also {
        extractor = it
        loadedModel = path
      }
    } catch (error: Throwable) {
      throw CodedException(
        "ERR_VOICEPRINT_MODEL",
        "The voice model couldn't be loaded: ${error.message}",
        error
      )
    }
  }

  /** One normalised vector for one span, or null if the span is too short or too quiet
   * to read a voice from, or the model produced nothing for it. */
  private fun embed(extractor: SpeakerEmbeddingExtractor, samples: FloatArray, sampleRate: Int): FloatArray? {
    // Sample count for 800 ms, in integer maths: at 16000 Hz that is 16000 * 800 / 1000 = 12800
    // samples.
    if (samples.size < sampleRate * MIN_DURATION_MS / 1000) return null

    var sum = 0.0
    for (s in samples) sum += (s * s).toDouble()
    val rms = sqrt(sum / samples.size)
    // Spans whose RMS level is below MIN_SPEECH_RMS are treated as silence and get no print.
    if (rms < MIN_SPEECH_RMS) return null

    val stream = extractor.createStream()
    try {
      stream.acceptWaveform(samples, sampleRate)
      stream.inputFinished()

      if (!extractor.isReady(stream)) return null
      return normalise(extractor.compute(stream))
    } finally {
      // The stream is released on the early null return as well.
      stream.release()
    }
  }

  /**
   * Scales the vector in place to unit (L2) length, so that prints can be compared
   * independently of their magnitude.
   */
  private fun normalise(v: FloatArray): FloatArray {
    var n = 0.0
    for (x in v) n += (x * x).toDouble()
    val len = sqrt(n).toFloat()
    // A zero vector is returned unchanged rather than divided into NaNs.
    if (len > 0f) for (i in v.indices) v[i] = v[i] / len
    return v
  }

  /** Turns a file: URI into a plain path; anything else is returned as is. */
  private fun localPath(path: String): String =
    if (path.startsWith("file:")) Uri.parse(path).path ?: path else path

  companion object {
    /** 800 ms: the shortest span a print is taken from. */
    private const val MIN_DURATION_MS = 800
    private const val MIN_SPEECH_RMS = 0.003

    /**
     * Milliseconds, the same unit as Wav.durationMs and Wav.read bounds.
     */
    private const val MIN_SPAN_MS = 800
  }
}
