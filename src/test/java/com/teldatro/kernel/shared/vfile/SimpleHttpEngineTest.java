/*
 * Drives SimpleHttpEngine, which finds the target engine for each request by name through the
 * static LemonEngine.mgr() registry. Before each test a DefaultLemonEngine in a temporary
 * directory is registered under NAME, and after it the engine is removed and then closed. The
 * tests cover create, append-merge and overwrite puts, gets of present and missing keys,
 * compare-and-set on a "state" field with an optional counter, sequence increments, and requests
 * to an unregistered engine, which return unsuccessful responses instead of throwing.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.rpc.CASRequest;
import com.teldatro.kernel.shared.vfile.rpc.CASResponse;
import com.teldatro.kernel.shared.vfile.rpc.GetRequest;
import com.teldatro.kernel.shared.vfile.rpc.GetResponse;
import com.teldatro.kernel.shared.vfile.rpc.PutRequest;
import com.teldatro.kernel.shared.vfile.rpc.PutResponse;
import com.teldatro.kernel.shared.vfile.rpc.SeqRequest;
import com.teldatro.kernel.shared.vfile.rpc.SeqResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SimpleHttpEngineTest {

    /**
     * The registry is reached statically and outlives a single test, so a name specific to this
     * class keeps its registration apart from other users of mgr().
     */
    static final String NAME = "SimpleHttpEngineTest-engine";

    @TempDir
    Path dir;
    DefaultLemonEngine engine;
    /**
     * Each request's engine name is looked up in the registry; an unregistered name gives null,
     * which the last test relies on.
     */
    final HttpEngine http = new SimpleHttpEngine(route -> LemonEngine.mgr().get(route));

    @BeforeEach
    void open() {
        engine = new DefaultLemonEngine(dir.toString());
        LemonEngine.mgr().add(NAME, engine);
    }

    @AfterEach
    void close() throws Exception {
        // Removing before closing means the registry no longer hands out an engine that has been
        // closed.
        LemonEngine.mgr().remove(NAME);
        engine.close();
    }

    static PutResponse put(HttpEngine http, String engine, String key, boolean append, Map<String, Object> data) {
        PutRequest r = new PutRequest();
        r.setEngine(engine);
        r.setKey(key);
        r.setAppend(append);
        r.setData(data);
        return http.put(r);
    }

    static GetResponse get(HttpEngine http, String engine, String key) {
        GetRequest r = new GetRequest();
        r.setEngine(engine);
        r.setKey(key);
        return http.get(r);
    }

    /**
     * Every CAS here compares the stored "state" with casValue and on a match writes state "done",
     * bumping incrementKey when it is not null.
     */
    static CASResponse cas(HttpEngine http, String engine, String key, String casValue, String incrementKey, boolean thenGet) {
        CASRequest r = new CASRequest();
        r.setEngine(engine);
        r.setKey(key);
        r.setCasKey("state");
        r.setCasValue(casValue);
        r.setIncrementKey(incrementKey);
        r.setData(Util.mapOf("state", "done"));
        r.setThenGet(thenGet);
        return http.cas(r);
    }

    /**
     * Adds by to the numeric field "n" of the given key.
     */
    static SeqResponse seq(HttpEngine http, String engine, String key, long by) {
        SeqRequest r = new SeqRequest();
        r.setEngine(engine);
        r.setKey(key);
        r.setIncrementKey("n");
        r.setValue(by);
        return http.seq(r);
    }

    @Test
    void putAppendAndGetThroughTheMgr() {
        assertTrue(LemonEngine.mgr().list().contains(NAME));
        PutResponse created = put(http, NAME, "k", false, Util.mapOf("a", 1));
        assertTrue(created.isSuccess() && created.isCreated() && !created.isUpdated());
        // Append merges the new map into the stored one, so {a=1} plus {b=2} reads back as {a=1,
        // b=2} and counts as an update, not a create.
        PutResponse appended = put(http, NAME, "k", true, Util.mapOf("b", 2));
        assertTrue(appended.isSuccess() && appended.isUpdated() && !appended.isCreated());

        GetResponse found = get(http, NAME, "k");
        assertTrue(found.isSuccess() && found.isExists());
        assertEquals(Util.mapOf("a", 1, "b", 2), found.getData());
        assertEquals(Util.mapOf("a", 1, "b", 2), engine.get("k").value());

        // Without append the stored map is replaced, so {c=3} is all that remains.
        put(http, NAME, "k", false, Util.mapOf("c", 3));
        assertEquals(Util.mapOf("c", 3), get(http, NAME, "k").getData());

        GetResponse missing = get(http, NAME, "none");
        assertTrue(missing.isSuccess());
        assertFalse(missing.isExists());
        assertNull(missing.getData());
    }

    @Test
    void casHitUpdatesAndBumpsTheCounterMissAnswersTheStoredValue() {
        put(http, NAME, "job", false, Util.mapOf("state", "new", "owner", "x"));

        // "new" matches the stored state, so state becomes "done", owner is kept, and version goes
        // from absent to 1.
        CASResponse hit = cas(http, NAME, "job", "new", "version", true);
        assertTrue(hit.isSuccess());
        assertNull(hit.getCasValueNotMatch());
        assertEquals("done", hit.getData().get("state"));
        assertEquals("x", hit.getData().get("owner"));
        assertEquals(Long.valueOf(1), engine.get("job").get("version", Long.class));

        // The stored state is now "done", so the same CAS fails, reports "done" as the mismatching
        // value, and with thenGet still returns the row with version 1.
        CASResponse miss = cas(http, NAME, "job", "new", "version", true);
        assertFalse(miss.isSuccess());
        assertEquals("done", miss.getCasValueNotMatch());
        assertEquals("done", miss.getData().get("state"));
        // The value is read as a Number because the response only has to carry the counter as some
        // numeric type.
        assertEquals(1, ((Number) miss.getData().get("version")).intValue());

        // With thenGet false a failed CAS returns the mismatching value but no data.
        CASResponse missNoGet = cas(http, NAME, "job", "new", null, false);
        assertFalse(missNoGet.isSuccess());
        assertEquals("done", missNoGet.getCasValueNotMatch());
        assertNull(missNoGet.getData());

        // Matching on "done" succeeds again and bumps version to 2; thenGet false leaves the
        // response without data.
        CASResponse again = cas(http, NAME, "job", "done", "version", false);
        assertTrue(again.isSuccess());
        assertNull(again.getData());
        assertEquals(Long.valueOf(2), engine.get("job").get("version", Long.class));
    }

    @Test
    void seqCreatesTheKeyAndAdds() {
        // The key does not exist yet, so the first increment of 1 creates "n" as 1; adding 5 then
        // gives 6.
        SeqResponse first = seq(http, NAME, "counter", 1);
        assertTrue(first.isSuccess());
        assertEquals(Long.valueOf(1), first.getValue());
        assertEquals(Long.valueOf(6), seq(http, NAME, "counter", 5).getValue());
        assertEquals(Long.valueOf(6), engine.get("counter").get("n", Long.class));
    }

    @Test
    void anUnknownEngineAnswersFalseWithoutThrowing() {
        LemonEngine.mgr().remove(NAME);
        assertNull(LemonEngine.mgr().get(NAME));
        assertFalse(put(http, NAME, "k", false, Util.mapOf("a", 1)).isSuccess());
        assertFalse(get(http, NAME, "k").isSuccess());
        assertFalse(cas(http, NAME, "k", "new", null, true).isSuccess());
        assertFalse(seq(http, NAME, "k", 1).isSuccess());
        // Checks that none of the failed requests wrote the key into the now unregistered engine.
        assertFalse(engine.exists("k"));
    }
}
