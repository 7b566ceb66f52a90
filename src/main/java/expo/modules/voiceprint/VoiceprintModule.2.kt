package expo.modules.voiceprint

/**
 * Milliseconds, the same unit as Wav.durationMs and Wav.read bounds.
 */
private const val MIN_SPAN_MS = 800
