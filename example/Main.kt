// The host's part, as Expo's module runtime does it in the app: creates the module, reads calls from
// standard input, one a line (the function's name, then its arguments as a JSON array, as the app's
// JavaScript passes them), prints each result as JSON or a rejected call as "CODE: message"
// (ERR_UNEXPECTED for an error without a code), and runs OnDestroy at the end of the input.
package expo.modules.voiceprint.example

import expo.modules.kotlin.exception.CodedException
import expo.modules.voiceprint.VoiceprintModule
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray.toList(): List<Any?> = (0 until length()).map { get(it).let { v -> if (v is JSONArray) v.toList() else v } }

fun main() {
  val definition = VoiceprintModule().definition()
  generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
    val name = line.substringBefore(' ')
    val args = JSONArray(line.substringAfter(' ', "[]")).toList()
    try {
      println(JSONObject.wrap(runBlocking { definition.asyncFunctions.getValue(name)(args) }))
    } catch (error: Throwable) {
      println("${(error as? CodedException)?.code ?: "ERR_UNEXPECTED"}: ${error.message}")
    }
  }
  definition.onDestroy()
}
