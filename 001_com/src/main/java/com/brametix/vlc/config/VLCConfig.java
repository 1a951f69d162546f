/*
 * Holds a process-wide test-mode flag, false until set, through static accessors.
 */
package com.brametix.vlc.config;

public class VLCConfig {

	static boolean testMode = false;
	public static void setTestMode(boolean isTestMode){
		testMode = isTestMode;
	}
	public static boolean isTestMode(){
		return testMode;
	}
	
	
}
