/*
 * Test-only hooks: snapshot a LayeredFileIO with Integer.MAX_VALUE and false, and dump a
 * LemonEngine.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.OnlyPrivate;
import com.teldatro.kernel.shared.OnlyTest;

@OnlyTest
@OnlyPrivate
public interface Tests {

    static Snapshot snapshot(LayeredFileIO io) {
        return io.snapshot(Integer.MAX_VALUE, false);
    }

    /**
     * The cast requires a DefaultLemonEngine; any other engine throws ClassCastException.
     */
    static void dump(LemonEngine engine, LemonEngine.SearchListener dumpListener,
                     DefaultLemonEngine.DumpStatListener statListener, LemonEngine.DumpConf conf) {
        ((DefaultLemonEngine) engine).dump(dumpListener, statListener, conf);
    }

}
