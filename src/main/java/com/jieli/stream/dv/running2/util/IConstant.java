package com.jieli.stream.dv.running2.util;

/**
 * Constants of the DV camera side.
 */
public interface IConstant {
    /** SSID marks of the device Wi-Fi: "MD81s" for the new cameras, "MD81S" for the old ones. */
    String WIFI_PREFIX = "MD81s";
    String WIFI_PREFIX2 = "MD81S";

    /** TCP port of the device's command connection, at the Wi-Fi gateway. */
    int CTP_PORT = 3333;
}
