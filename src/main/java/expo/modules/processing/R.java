package expo.modules.processing;

public final class R {
  private R() {}
}
