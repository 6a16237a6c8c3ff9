package com.zenvinex.service.data;

import com.zenvinex.parcel.json.ParcelResult;

/**
 * Listener with two callbacks: a readiness signal and a ParcelResult delivery.
 */
public interface ResultListener {

    void onReady();

    void onResult(ParcelResult result);
}
