// Stand-in for the navigation SDK's service connection that com.zenvinex.service.data.NavAppClient holds
// (BitmapResult): release() lets the service go.
package com.zenvinex.service.data;

public interface BitmapResult {
	void release();
}
