package com.google.firebase.components;

/**
 * Stateless singleton; b() always returns the same instance.
 */
final class z implements b.a.b.j.a_2 {

  private static final z a = new z();

  private z() {}

  public static b.a.b.j.a_2 b() {
    return a;
  }

  @Override
  public void a(b.a.b.j.b_2 provider) {
    // The provider is forwarded unchanged.
    b0.access$000(provider);
  }
}
