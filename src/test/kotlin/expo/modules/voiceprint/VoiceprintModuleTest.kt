package expo.modules.voiceprint

import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class VoiceprintModuleTest {
  @get:Rule val dir = TemporaryFolder()

  private val module = VoiceprintModule()
  private val definition = module.definition()
  private lateinit var model: String
  private lateinit var talk: String

  @Before fun files() {
    model = dir.newFile("voice.onnx").apply { writeBytes(ByteArray(256) { it.toByte() }) }.path
    // 2 s of a 200 Hz tone, then 1 s of silence.
    talk = "file://" + dir.wav(ShortArray(48000) { if (it < 32000) tone(it) else 0 }).path
  }

  /** Sample i of a 200 Hz tone at 16 kHz. */
  private fun tone(i: Int) = (sin(2 * PI * 200 * i / 16000) * 8000).toInt().toShort()

  private fun call(name: String, vararg args: Any?) = runBlocking { definition.asyncFunctions.getValue(name)(args.toList()) }

  private fun rejected(name: String, vararg args: Any?) = assertThrows(CodedException::class.java) { call(name, *args) }.code

  private fun length(values: List<Double>) = sqrt(values.sumOf { it * it })

  @Test fun load() {
    assertEquals(64, call("load", model))
    assertEquals("ERR_VOICEPRINT_MODEL", rejected("load", dir.root.path + "/missing.onnx"))
  }

  @Suppress("UNCHECKED_CAST")
  @Test fun embed() {
    val print = call("embed", model, talk, 0, 0) as List<Double>
    assertEquals(64, print.size)
    assertEquals(1.0, length(print), 1e-6)
    assertEquals("ERR_VOICEPRINT_AUDIO", rejected("embed", model, talk, 0, 799))
    assertEquals("ERR_VOICEPRINT_AUDIO", rejected("embed", model, talk, 2000, 3000))
  }

  @Test fun embedSpans() {
    // A good span, a short one, a silent one, a reversed one and an odd trailing start.
    val prints = (call("embedSpans", model, talk, listOf(0, 1500, 0, 500, 2000, 3000, 1500, 0, 100)) as DoubleArray).toList()
    assertEquals(4 * 64, prints.size)
    assertEquals(1.0, length(prints.subList(0, 64)), 1e-6)
    assertArrayEquals(DoubleArray(3 * 64), prints.subList(64, 256).toDoubleArray(), 0.0)
  }

  @Test fun onDestroyReleasesTheModel() {
    // Destroyed while an embed reads a minute of audio: the model stays until the call is done.
    val minute = dir.wav(ShortArray(960000, ::tone)).path
    val running = CompletableFuture.supplyAsync { call("embed", model, minute, 0, 0) }
    val lock = VoiceprintModule::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(module) as Mutex
    while (!lock.isLocked && !running.isDone) Thread.yield()
    definition.onDestroy()
    assertEquals(64, (running.get() as List<*>).size)

    call("load", model)
    dir.root.resolve("voice.onnx").delete()
    // The file: URI of the loaded model's path reuses it.
    assertEquals(64, call("load", "file://$model"))
    definition.onDestroy()
    assertEquals("ERR_VOICEPRINT_MODEL", rejected("load", model))
  }
}
