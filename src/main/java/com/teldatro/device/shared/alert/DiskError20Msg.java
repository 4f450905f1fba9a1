/*
 * Holds a device's MAC, a disk id, an alert type and a status id as one message.
 */
package com.teldatro.device.shared.alert;

import com.teldatro.device.shared.MsgImpl;
import lombok.Data;

@Data
public class DiskError20Msg extends MsgImpl {
    private String mac;

    private Integer diskId;

    private Integer alertType;

    private Integer deviceStatusId;
}
