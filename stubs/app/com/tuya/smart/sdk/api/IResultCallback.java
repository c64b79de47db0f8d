// Stands in for the cloud SDK's plain result callback (no value on success).
package com.tuya.smart.sdk.api;

public interface IResultCallback {
    void onError(String code, String error);

    void onSuccess();
}
