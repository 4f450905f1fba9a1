/*
 * Registers a client node; ClientNodeProvider supplies the ClientNode to use.
 */
package com.teldatro.kernel.shared.vclient;

public interface ClientNodeRegister {

    void register();

    interface ClientNodeProvider {
        ClientNode clientNode();
    }
}
