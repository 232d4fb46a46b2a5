// Stand-in for an obfuscated library internal with no public counterpart.
package b.a.a.b.d.f;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Records the names of ML Kit library parts that have been loaded.
 */
public final class a0 {
    private static final Set<String> LOADED = Collections.synchronizedSet(new HashSet<String>());

    private a0() {
    }

    /** Records that the library part with this name (e.g. "common") was loaded. */
    public static void b(String name) {
        LOADED.add(name);
    }
}
