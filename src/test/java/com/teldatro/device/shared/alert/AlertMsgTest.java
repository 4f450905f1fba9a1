/*
 * Tests the time helpers of AlertMsg and the JSON round trip of AlertMsg, DiskError20Msg and
 * SDError22Msg through JSONAccessor.
 */
package com.teldatro.device.shared.alert;

import com.teldatro.kernel.shared.JSONAccessor;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import static org.junit.jupiter.api.Assertions.*;

class AlertMsgTest {

    @Test
    void alertTimesFromTextAndEpochSeconds() {
        AlertMsg msg = new AlertMsg();
        // An unset alert time, an empty alert time and an unset timestamp all convert to null
        // rather than failing.
        assertNull(msg.alertTimeAsTime());
        assertNull(msg.timestampAsTime());
        msg.setAlertTime("");
        assertNull(msg.alertTimeAsTime());

        // Alert time is text in yyyyMMddHHmmss form: 20240105093000 reads as 2024-01-05 09:30:00.
        msg.setAlertTime("20240105093000");
        assertEquals(LocalDateTime.of(2024, 1, 5, 9, 30, 0), msg.alertTimeAsTime());
        // The timestamp counts epoch seconds and is converted in the system default zone.
        msg.setTimestamp(1700000000L);
        assertEquals(LocalDateTime.ofInstant(Instant.ofEpochSecond(1700000000L), ZoneId.systemDefault()),
                msg.timestampAsTime());

        // The now helpers produce values that convert back to within five seconds of the current
        // time, so both formats agree with the clock.
        msg.setAlertTime(AlertMsg.nowAsAlertTime());
        msg.setTimestamp(AlertMsg.nowAsTimestamp());
        assertTrue(Duration.between(msg.alertTimeAsTime(), LocalDateTime.now()).abs().getSeconds() < 5);
        assertTrue(Duration.between(msg.timestampAsTime(), LocalDateTime.now()).abs().getSeconds() < 5);
    }

    @Test
    void alertMessagesRoundTripThroughJson() {
        AlertMsg alert = new AlertMsg();
        alert.setMac("00:11:22:33:44:55");
        alert.setChannel(2);
        alert.setAlertType(3);
        alert.setAlertTime("20240105093000");
        alert.setTimestamp(1700000000L);
        alert.setForward_pic_file_name("p.jpg");
        // Equality after parsing back shows every set field survives; the raw map read shows the
        // JSON key keeps the underscored name forward_pic_file_name.
        String json = JSONAccessor.impl().format(alert);
        assertEquals(alert, JSONAccessor.impl().read(json, AlertMsg.class));
        assertEquals("p.jpg", JSONAccessor.impl().read(json).get("forward_pic_file_name"));

        DiskError20Msg disk = new DiskError20Msg();
        disk.setMac("m");
        disk.setDiskId(1);
        disk.setAlertType(20);
        // DiskError20Msg goes through the byte form and SDError22Msg through the text form, so
        // both formats are covered.
        assertEquals(disk, JSONAccessor.impl().read(JSONAccessor.impl().formatAsBytes(disk), DiskError20Msg.class));

        SDError22Msg sd = new SDError22Msg();
        sd.setMac("m");
        sd.setAlertType(22);
        sd.setDeviceStatusId(9);
        assertEquals(sd, JSONAccessor.impl().read(JSONAccessor.impl().format(sd), SDError22Msg.class));
    }
}
