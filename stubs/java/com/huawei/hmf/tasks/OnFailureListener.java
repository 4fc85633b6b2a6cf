// Stand-in for Huawei's hmf tasks (not served here): the failure callback the app implements.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
