/*
 * Declares a request/response storage engine with put, get, compare-and-set and seq calls, each
 * taking an rpc request type and returning its matching response. EngineRouter picks a LemonEngine
 * by route string.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.vfile.rpc.CASRequest;
import com.teldatro.kernel.shared.vfile.rpc.CASResponse;
import com.teldatro.kernel.shared.vfile.rpc.GetRequest;
import com.teldatro.kernel.shared.vfile.rpc.GetResponse;
import com.teldatro.kernel.shared.vfile.rpc.PutRequest;
import com.teldatro.kernel.shared.vfile.rpc.PutResponse;
import com.teldatro.kernel.shared.vfile.rpc.SeqRequest;
import com.teldatro.kernel.shared.vfile.rpc.SeqResponse;

public interface HttpEngine {
    PutResponse put(PutRequest request);
    GetResponse get(GetRequest request);
    CASResponse cas(CASRequest request);
    SeqResponse seq(SeqRequest request);

    interface EngineRouter {

        /**
         * Resolves the engine that serves the given route.
         */
        LemonEngine engine(String route);
    }
}
