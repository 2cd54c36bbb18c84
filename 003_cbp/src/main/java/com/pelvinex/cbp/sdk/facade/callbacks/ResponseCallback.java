/*
 * Two-method callback whose error type is bounded to CbpError or its subclasses.
 */
package com.pelvinex.cbp.sdk.facade.callbacks;

import com.pelvinex.cbp.sdk.facade.error.CbpError;

/**
 * Receives the outcome of an asynchronous SDK call: its result, or the error.
 *
 * @param <S> type of the result
 * @param <E> type of the error
 */
public interface ResponseCallback<S, E extends CbpError> {

    void onSuccess(S result);

    void onError(E error);
}
