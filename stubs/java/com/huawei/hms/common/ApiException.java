// Stand-in for Huawei Mobile Services (not served here): the error HMS calls throw.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
