package com.d.navclient;

public class NavAppBuildInfo
{
	/**
	 * Version information.
	 */
	public static class Version
	{
		/**
		 * Both fields are read once, at class initialization. A RuntimeException thrown by a
		 * loader surfaces as ExceptionInInitializerError on first access to Version.
		 */
		public static final int apiLevel = loadApiLevel();
		/** The SDK Version. */
		@Deprecated
		public static final String sdkVersion = loadSdkVersion();

		/**
		 * Load the API Level from the generated SDK source.
		 *
		 * @return the API Level
		 */
		private static int loadApiLevel()
		{
			// Only a missing class is tolerated, and it yields 0. If the class is present but the
			// field is missing or unreadable, this fails hard.
			try
			{
				// A field value that is not an Integer fails with ClassCastException, which is not
				// caught here.
				return ((Integer) Class.forName("com.d.a.a.k")
						.getField("API_LEVEL").get(null)).intValue();
			} catch (ClassNotFoundException e)
			{
				// No generated SDK info available, fall back to 0
			} catch (NoSuchFieldException e)
			{
				throw new RuntimeException(
						"API_LEVEL field not found in generated code - check SDK/build.xml");
			} catch (IllegalArgumentException e)
			{
				throw new RuntimeException(
						"Is API_LEVEL field non-static in generated code? - check SDK/build.xml");
			} catch (IllegalAccessException e)
			{
				throw new RuntimeException(
						"Can't access API_LEVEL field in generated code - check SDK/build.xml");
			}
			return 0;
		}

		/**
		 * Load the SDK version from the generated SDK source.
		 *
		 * @return the SDK version
		 */
		private static String loadSdkVersion()
		{
			try
			{
				return ((String) Class.forName("com.d.a.a.k")
						.getField("SDK_VERSION").get(null));
			} catch (ClassNotFoundException e)
			{
				// No generated SDK info available, fall back to "-1"
			} catch (NoSuchFieldException e)
			{
				throw new RuntimeException(
						"SDK_VERSION field not found in generated code - check SDK/build.xml");
			} catch (IllegalArgumentException e)
			{
				throw new RuntimeException(
						"Is SDK_VERSION field non-static in generated code? - check SDK/build.xml");
			} catch (IllegalAccessException e)
			{
				throw new RuntimeException(
						"Can't access SDK_VERSION field in generated code - check SDK/build.xml");
			}
			return "-1";
		}
	}
}
