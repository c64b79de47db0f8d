// Stands in for the cloud SDK's device group record; groups are never made here.
package com.tuya.smart.sdk.bean;

public class GroupBean {
}
