// Stand-in for an obfuscated library internal with no public counterpart.
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Accessor used by the no-op deferred handler z: it hands the provider back unchanged.
 */
final class b0 {
    private b0() {
    }

    static <T> Provider<T> access$000(Provider<T> provider) {
        return provider;
    }
}
