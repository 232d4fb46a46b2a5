package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Merges instances from several providers into one set, resolved lazily on the first get().
 */
class x<T> implements Provider<Set<T>> {

  private volatile Set<Provider<T>> a;

  private volatile Set<T> b = null;

  x(Collection<Provider<T>> providers) {
    this.a = Collections.newSetFromMap(new ConcurrentHashMap<>());
    this.a.addAll(providers);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static x<?> b(Collection<Provider<?>> providers) {
    return new x<>((Set) providers);
  }

  private synchronized void d() {
    // Filled before it is published, so get() never returns a partly resolved set.
    Set<T> resolved = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
    for (Provider<T> pending : a) {
      resolved.add(pending.get());
    }
    a = null;
    b = resolved;
  }

  /**
   * Before the first get() providers are queued; afterwards they resolve immediately into b.
   */
  synchronized void a(Provider<T> provider) {
    if (b == null) {
      a.add(provider);
    } else {
      b.add(provider.get());
    }
  }

  @Override
  public Set<T> get() {
    // Don't acquire the lock if the instances are already set.
    if (b == null) {
      synchronized (this) {
        // Within the lock instances might've been initialized by another thread that was currently
        // holding the lock. Need to do the check again.
          if (b == null) {
            d();
          }
      }
    }
    return Collections.unmodifiableSet(b);
  }
}
