// Stand-in for Expo's module runtime (expo-modules-core), not served here: an error with a
// code that the host hands to JavaScript as a rejected promise.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
