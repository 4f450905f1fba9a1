/*
 * Holds one alert as a message: device and channel identifiers, alert codes and two forms of when
 * it occurred, a "yyyyMMddHHmmss" local-time string and an epoch-seconds timestamp. Static helpers
 * build each form from the current clock, and instance helpers parse them back to LocalDateTime.
 */
package com.teldatro.device.shared.alert;

import com.teldatro.device.shared.MsgImpl;
import com.teldatro.kernel.shared.Util;
import lombok.Data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

@Data
public class AlertMsg extends MsgImpl {
    private String mac;

    private Integer channel;

    private Integer channelId;

    private Integer alertType;

    private Integer nvrAlertType;

    private String sessionId;

    private String alertTime;

    private String alertSN;

    private String version;

    /**
     * epoch seconds
     */
    private long timestamp;

    private String pictureUrl;

    private String forward_pic_file_name;

    private Integer deviceStatusId;

    public static String nowAsAlertTime() {
        // Uses the same pattern that alertTimeAsTime parses, so values round-trip.
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    public static long nowAsTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public LocalDateTime alertTimeAsTime() {
        return Util.isEmpty(alertTime) ? null : Util.dateTime(alertTime, "yyyyMMddHHmmss");
    }

    public LocalDateTime timestampAsTime() {
        // A timestamp of zero or below counts as unset, so the default 0 gives null instead of the
        // epoch.
        return timestamp <= 0 ? null : Util.dateTime(TimeUnit.SECONDS.toMillis(timestamp));
    }
}
