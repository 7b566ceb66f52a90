package expo.modules.voiceprint;

public final class R {
  private R() {}
}
