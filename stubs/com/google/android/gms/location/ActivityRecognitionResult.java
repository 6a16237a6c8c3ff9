// Stand-in for com.google.android.gms.location.ActivityRecognitionResult (Google Play services, obfuscated
// members): the activities an update intent carries, b(intent) reads them (int arrays EXTRA_TYPES and
// EXTRA_CONFIDENCES; none when absent) and a() lists them.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {
	public static final String EXTRA_TYPES = "activity_types";
	public static final String EXTRA_CONFIDENCES = "activity_confidences";

	private final List<DetectedActivity> activities = new ArrayList<DetectedActivity>();

	public static ActivityRecognitionResult b(Intent intent) {
		ActivityRecognitionResult result = new ActivityRecognitionResult();
		int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
		int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
		if (types != null && confidences != null)
			for (int i = 0; i < types.length && i < confidences.length; i++)
				result.activities.add(new DetectedActivity(types[i], confidences[i]));
		return result;
	}

	public List<DetectedActivity> a() {
		return activities;
	}
}
