// Stand-in for Expo's module runtime (expo-modules-core), the host that loads this module and is
// not served here: only the members the module calls. The definition keeps each async function by
// name, callable with a list of arguments as the host passes them, and the OnDestroy block.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

abstract class Module {
  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val asyncFunctions: Map<String, suspend (List<Any?>) -> Any?>,
  val onDestroy: () -> Unit,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val asyncFunctions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name)

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, asyncFunctions.toMap(), onDestroy)

  inner class AsyncFunctionBuilder(private val name: String) {
    infix fun <R, P0> Coroutine(body: suspend (P0) -> R) {
      asyncFunctions[name] = { args -> body(args[0] as P0) }
    }

    infix fun <R, P0, P1, P2> Coroutine(body: suspend (P0, P1, P2) -> R) {
      asyncFunctions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
    }

    infix fun <R, P0, P1, P2, P3> Coroutine(body: suspend (P0, P1, P2, P3) -> R) {
      asyncFunctions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
    }
  }
}

fun Module.ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(body).build()
