package com.teldatro.device.shared;

import com.teldatro.kernel.shared.Model;

/**
 * Base of the device messages (alerts and errors) that travel as JSON.
 */
public class MsgImpl implements Model {
}
