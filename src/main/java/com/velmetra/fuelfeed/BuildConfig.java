package com.velmetra.fuelfeed;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String singularApiKey = "YOUR_SINGULAR_API_KEY";
	public static final String singularApiSecret = "YOUR_SINGULAR_API_SECRET";
	public static final String testUserLogin1 = "YOUR_TEST_USER_LOGIN";
	public static final String testUserPassword1 = "YOUR_TEST_USER_PASSWORD";
	public static final String BUILD_TYPE = "release";
	public static final String APPLICATION_ID = "com.velmetra.fuelfeed.ior.ior";
	public static final String FLAVOR = "productFuelCharge";
	public static final int VERSION_CODE = 213;
	public static final String VERSION_NAME = "3.95.4-fc";
}
