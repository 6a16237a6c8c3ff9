// Stand-in for com.google.android.gms.location.DetectedActivity (Google Play services, obfuscated members): an
// activity type a() (0 vehicle, 1 bicycle, 2 foot, 3 still, 5 tilting, 7 walking, 8 running) and the
// confidence b() in percent.
package com.google.android.gms.location;

public class DetectedActivity {
	private final int type;
	private final int confidence;

	public DetectedActivity(int type, int confidence) {
		this.type = type;
		this.confidence = confidence;
	}

	public int a() { return type; }
	public int b() { return confidence; }
}
