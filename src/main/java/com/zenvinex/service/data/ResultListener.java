package com.zenvinex.service.data;

import com.selvato.json.JsonParcelable;

/**
 * Listener with two callbacks: a readiness signal and a JsonParcelable delivery.
 */
public interface ResultListener {

    void onReady();

    void onResult(JsonParcelable result);
}
