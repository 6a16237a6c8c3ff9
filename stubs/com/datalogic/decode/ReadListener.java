// Stand-in for com.datalogic.decode.ReadListener (Datalogic's Android SDK): told of each decoded label.
package com.datalogic.decode;

public interface ReadListener {
	void onRead(DecodeResult result);
}
