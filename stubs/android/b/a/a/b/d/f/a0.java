// Stand-in for an obfuscated library internal with no public counterpart.
package b.a.a.b.d.f;

/**
 * Told the names of ML Kit library parts as they load; nothing here needs them, so it keeps none.
 */
public final class a0 {
    private a0() {
    }

    /** Called when the library part with this name (e.g. "common") is loaded; does nothing. */
    public static void b(String name) {
    }
}
