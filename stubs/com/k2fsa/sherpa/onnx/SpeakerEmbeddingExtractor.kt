// Stand-in for sherpa-onnx's Kotlin speaker embedding API, which no registry here serves, nor any
// speaker model: only the members the module calls. It checks that the model file is there and
// computes a print from the samples it is given: their autocorrelation at lags 1..dim over their
// energy, which differs between voices and tones.
package com.k2fsa.sherpa.onnx

import java.io.File

data class SpeakerEmbeddingExtractorConfig(
  val model: String,
  val numThreads: Int = 1,
  val debug: Boolean = false,
  val provider: String = "cpu",
)

class OnlineStream {
  internal var samples = FloatArray(0)
  internal var finished = false
  private var released = false

  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    check(!released && !finished) { "The stream takes no more samples." }
    this.samples += samples
  }

  fun inputFinished() {
    finished = true
  }

  fun release() {
    released = true
    samples = FloatArray(0)
  }
}

class SpeakerEmbeddingExtractor(config: SpeakerEmbeddingExtractorConfig) {
  private var released = false

  init {
    val file = File(config.model)
    require(file.isFile && file.canRead() && file.length() > 0) { "No readable model at ${config.model}" }
  }

  fun dim(): Int {
    check(!released) { "The extractor was released." }
    return DIM
  }

  fun createStream(): OnlineStream {
    check(!released) { "The extractor was released." }
    return OnlineStream()
  }

  fun isReady(stream: OnlineStream) = !released && stream.finished && stream.samples.size > DIM

  fun compute(stream: OnlineStream): FloatArray {
    check(isReady(stream)) { "The stream is not ready." }
    val x = stream.samples
    fun lag(k: Int): Double {
      var sum = 0.0
      for (i in 0 until x.size - k) sum += x[i].toDouble() * x[i + k]
      return sum
    }
    val energy = lag(0)
    return FloatArray(DIM) { if (energy > 0) (lag(it + 1) / energy).toFloat() else 0f }
  }

  fun release() {
    released = true
  }

  private companion object {
    const val DIM = 64
  }
}
