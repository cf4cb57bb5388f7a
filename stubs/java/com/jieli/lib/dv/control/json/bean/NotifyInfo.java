// Stands in for the DV control library's NotifyInfo (com.jieli.lib.dv.control), which can't be had.
package com.jieli.lib.dv.control.json.bean;

import java.util.Map;

/**
 * One message of the device: its topic and its parameters.
 */
public class NotifyInfo {
    private final String mTopic;
    private final Map<String, String> mParams;

    public NotifyInfo(String topic, Map<String, String> params) {
        mTopic = topic;
        mParams = params;
    }

    public String getTopic() {
        return mTopic;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public String toString() {
        return mTopic + " " + mParams;
    }
}
