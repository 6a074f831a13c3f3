/*
 * Declares the JPUSH_MESSAGE permission name as a string constant.
 */
package com.prilalio.cartools;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.prilalio.cartools.permission.JPUSH_MESSAGE";
	}
}
