// Stands in for the cloud SDK's Wi-Fi pairing modes: EZ (fast blink) and AP (hotspot).
package com.tuya.smart.sdk.enums;

public enum ActivatorModelEnum {
    TY_EZ, TY_AP
}
