/*
 * A single shared Deferred.DeferredHandler whose handle passes the provider it receives to
 * b0.access$000; b() returns that instance.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

final class z implements Deferred.DeferredHandler {

  private static final z a = new z();

  private z() {}

  public static Deferred.DeferredHandler b() {
    return a;
  }

  @Override
  public void handle(Provider provider) {
    b0.access$000(provider);
  }
}
