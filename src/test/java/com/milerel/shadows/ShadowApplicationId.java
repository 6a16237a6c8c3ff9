package com.milerel.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The application id of a branded build under Robolectric: while the system property app.id names one (as the pom
 * property app.id does for the manifest's package, e.g. pt.soldenix.SmartScan), every context answers it as its
 * package name; otherwise the manifest's package. The rest of the context is Robolectric's.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowApplicationId extends ShadowContextImpl {
	@RealObject Context context;

	@Implementation
	protected String getPackageName() {
		String id = System.getProperty("app.id", "");
		if (!id.equals(""))
			return id;
		return reflector(ContextImplReflector.class, context).getPackageName();
	}

	@ForType(className = "android.app.ContextImpl")
	interface ContextImplReflector {
		@Direct
		String getPackageName();
	}
}
