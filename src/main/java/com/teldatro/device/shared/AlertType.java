package com.teldatro.device.shared;

/**
 * @description:
 * 报警类型：3移动帧报警 4视频异常 5长时间无人
 **/
public interface AlertType {


    /**
     * 设备心跳移动帧报警
     */
    int MOVING_ALERT = 3;


    /**
     * 摄像机视频异常
     */
    int CHANNEL_ALERT = 4;

    /**
     * 长时间无人
     */
    int VACANCY_ALERT = 5;

}
