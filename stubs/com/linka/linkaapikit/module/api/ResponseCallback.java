// Stand-in for the lock maker's SDK (no registry serves it): the answer of a merchant API call.
package com.linka.linkaapikit.module.api;

import retrofit2.Response;

public interface ResponseCallback<T> {
    void onResponse(Response<T> response);

    void onError(int code, String message);
}
