/*
 * Provides one static helper, getIpAddr, whose shown body returns null on every call.
 */
package com.ixribex.utility;

public class NetworkTool {
    public static String getIpAddr() {
    	return null;
    }
}
