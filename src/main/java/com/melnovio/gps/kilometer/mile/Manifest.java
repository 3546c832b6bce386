/*
 * Holds the app's permission name as a string constant in a nested class.
 */
package com.melnovio.gps.kilometer.mile;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.melnovio.gps.kilometer.mile.permission.C2D_MESSAGE";
	}

}
