package com.teldatro.kernel.shared.vclient;

import com.teldatro.kernel.shared.Model;

/**
 * Description of a client node, as announced by ClientNodeRegister.
 */
public interface ClientNode extends Model {
}
