// Stand-in for the leak watcher's disabled instance (com.squareup's RefWatcher.DISABLED) that the
// application stores: it watches nothing.
package com.squareup.a;

public final class a {
    public static final a a = new a();
}
