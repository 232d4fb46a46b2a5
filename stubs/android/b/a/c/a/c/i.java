// Stand-in for an obfuscated library internal with no public counterpart.
package b.a.c.a.c;

/**
 * Dependency type taken and not kept by com.google.mlkit.common.internal.a.a_2; it carries no
 * state or behaviour, so an empty final class is enough.
 */
public final class i {
}
