/*
 * Holds a device's MAC, an alert type and a status id as one message.
 */
package com.teldatro.device.shared.alert;

import com.teldatro.device.shared.MsgImpl;
import lombok.Data;

@Data
public class SDError22Msg extends MsgImpl {
    private String mac;

    private Integer alertType;

    private Integer deviceStatusId;
}
