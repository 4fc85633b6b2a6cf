// Stand-in for Huawei's hmf tasks (not served here): the success callback the app implements.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
