/*
 * Serves HttpEngine's put, get, compare-and-set and sequence requests. Each one picks a
 * LemonEngine from the EngineRouter by the request's engine name, runs one engine call and copies
 * the result into a fresh response object. No method lets an exception escape: any failure,
 * including routing, is logged and returned as a response with success false. The router, set once
 * at construction, is the only state the handler keeps.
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

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleHttpEngine implements HttpEngine {
    /**
     * Resolves the engine name carried by each request; a lookup that throws is caught like any
     * other failure.
     */
    final EngineRouter engineRouter;

    public SimpleHttpEngine(EngineRouter engineRouter) {
        this.engineRouter = engineRouter;
    }

    private static final Logger log = LoggerFactory.getLogger(SimpleHttpEngine.class);

    @Override
    public PutResponse put(PutRequest putRequest) {
        PutResponse response = new PutResponse();
        try {
            LemonEngine engine = this.engineRouter.engine(putRequest.getEngine());
            String key = putRequest.getKey();
            if (putRequest.isAppend()) {
                LemonEngine.PutResult putResult = engine.append(key, putRequest.getData());
                // Success means the engine reported the key as created or updated, so a write that
                // does neither returns success false without any logged error; the append and
                // plain put branches fill the response identically.
                response.setSuccess(putResult.updated() || putResult.created());
                response.setCreated(putResult.created());
                response.setUpdated(putResult.updated());
            } else {
                LemonEngine.PutResult putResult = engine.put(key, putRequest.getData());
                response.setSuccess(putResult.updated() || putResult.created());
                response.setCreated(putResult.created());
                response.setUpdated(putResult.updated());
            }
        } catch (Exception ex) {
            response.setSuccess(false);
            log.error(ex.getMessage(), ex);
        }
        return response;
    }

    @Override
    public GetResponse get(GetRequest getRequest) {
        GetResponse response = new GetResponse();
        try {
            LemonEngine engine = this.engineRouter.engine(getRequest.getEngine());
            String key = getRequest.getKey();
            LemonEngine.GetResult getResult = engine.get(key);
            response.setExists(getResult.exists());
            // Success is true even when the key is absent; callers must read exists, and data is
            // only set when exists is true.
            response.setSuccess(true);
            if (getResult.exists()) {
                response.setData(getResult.value());
            }
        } catch (Exception ex) {
            response.setSuccess(false);
            log.error(ex.getMessage(), ex);
        }
        return response;
    }

    @Override
    public CASResponse cas(CASRequest casRequest) {
        CASResponse response = new CASResponse();
        try {
            String key = casRequest.getKey();
            LemonEngine engine = this.engineRouter.engine(casRequest.getEngine());
            // The anonymous CompareAndSet can only capture effectively final locals, so the stored
            // value seen on a mismatch is handed out through this holder and reported as
            // casValueNotMatch.
            AtomicReference<String> storedCasValue = new AtomicReference<>();
            LemonEngine.CompareAndSetResult compareAndSetResult = engine.compareAndSet(key, new LemonEngine.CompareAndSet() {
                @Override
                public LemonEngine.Setter test(LemonEngine.GetResult getResult, LemonEngine.Operator operator) {
                    // The field named by casKey is read from the current stored value as a String
                    // and compared with the expected casValue; a match leads to update, anything
                    // else to noop.
                    String v = getResult.get(casRequest.getCasKey(), String.class);
                    if (Util.compare2(casRequest.getCasValue(), v) == 0) {
                        // cas命中
                        Map<String, Object> data = Util.convert2Self(casRequest.getData(), new HashMap<>());
                        String incrementKey = casRequest.getIncrementKey();
                        if (Util.isNotEmpty(incrementKey)) {
                            // On a hit with an incrementKey, the stored counter (passed through
                            // convert2Self with 0L) is raised by one and written with the update
                            // data, so a stored 4 is saved as 5; the request data is otherwise
                            // passed on as given.
                            Long counter = Util.convert2Self(getResult.get(incrementKey, Long.class), 0L);
                            counter++;
                            data.put(incrementKey, counter);
                        }
                        return operator.update().data(data).thenGet(casRequest.isThenGet());
                    } else {
                        // cas未命中
                        storedCasValue.set(v);
                        return operator.noop().thenGet(casRequest.isThenGet());
                    }
                }
            });
            // Data is copied whenever the engine hands back a result, on both a hit and a miss.
            if (compareAndSetResult.get() != null) {
                response.setData(compareAndSetResult.get().value());
            }
            // A noop result means the compare failed, so success is false and the caller gets the
            // mismatching stored value instead of an error.
            if (compareAndSetResult.noop()) {
                response.setSuccess(false);
                response.setCasValueNotMatch(storedCasValue.get());
            } else {
                response.setSuccess(true);
            }
        } catch (Exception ex) {
            response.setSuccess(false);
            log.error(ex.getMessage(), ex);
        }
        return response;
    }

    @Override
    public SeqResponse seq(SeqRequest seqRequest) {
        SeqResponse response = new SeqResponse();
        try {
            LemonEngine engine = this.engineRouter.engine(seqRequest.getEngine());
            // Key, incrementKey and value go unchanged to increment, and its return value is the
            // response value.
            response.setValue(engine.increment(seqRequest.getKey(), seqRequest.getIncrementKey(), seqRequest.getValue()));
            response.setSuccess(true);
        } catch (Exception ex) {
            response.setSuccess(false);
            log.error(ex.getMessage(), ex);
        }
        return response;
    }

}
