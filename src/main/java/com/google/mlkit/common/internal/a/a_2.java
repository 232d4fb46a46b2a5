/*
 * Constructing an instance calls a0.b once with "common".
 */
package com.google.mlkit.common.internal.a;

import b.a.a.b.d.f.a0;
import b.a.c.a.c.i;

public final class a_2 {

  public a_2(i dependency) {
    a0.b("common");
  }
}
