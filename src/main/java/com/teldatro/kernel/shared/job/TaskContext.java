/*
 * Callback sink for the URL, arguments and response of one device exchange; noop is a shared
 * instance whose three methods do nothing.
 */
package com.teldatro.kernel.shared.job;

public interface TaskContext {
    void requestDeviceUrl(String requestUrl);

    void requestDeviceArgs(String requestArgs);

    void responseFromDevice(String response);

    TaskContext noop = new TaskContext() {

        @Override
        public void requestDeviceUrl(String requestUrl) {

        }

        @Override
        public void requestDeviceArgs(String requestArgs) {

        }

        @Override
        public void responseFromDevice(String response) {

        }
    };
}
