// Stand-in for the Facebook SDK (core): the outcome of a Facebook dialog such as sign-in.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
