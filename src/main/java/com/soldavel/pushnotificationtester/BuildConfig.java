package com.soldavel.pushnotificationtester;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
