/*
 * Single-method callback that receives an operation's result of type T.
 */
package com.pelvavia.push.common;

public interface PushCallback<T> {
    void onResult(T result);
}
