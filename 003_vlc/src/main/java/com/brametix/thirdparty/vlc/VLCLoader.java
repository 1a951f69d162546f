/*
 * Prepares and loads the VLC native library bundled under the data directory for vlcj on Windows.
 * load() checks that the bundled folder and libvlc DLL exist and puts the folder first on the JNA
 * search path. It then runs native discovery and loads the DLL, recording success in a static flag
 * that isLoaded() reports.
 */
package com.brametix.thirdparty.vlc;

import com.brametix.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil;
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery;
import uk.co.caprica.vlcj.factory.discovery.strategy.WindowsNativeDiscoveryStrategy;

public class VLCLoader {

	private final static Logger logger = LoggerFactory.getLogger(VLCLoader.class);
	
	/**
	 * Set to true only after discovery succeeds and the DLL is loaded; a failed discovery leaves
	 * it false, so a later call tries again.
	 */
	static boolean isLoaded = false;
	
	/**
	 * Both file checks run on every call, even after a successful load.
	 */
	public synchronized static boolean load () throws FileNotFoundException {
		File vlcPath = new  File(System.getProperty("brametix.data.dir"), "ext"+File.separator+"vlc");
		if (!vlcPath.exists()) {
			throw new FileNotFoundException("VLC Dir Path not found : " + vlcPath.getAbsolutePath());
		}
		// Put the bundled VLC directory in front of any existing JNA search path
		String jnaLibPath = System.getProperty("jna.library.path");
		if (Utils.isEmpty(jnaLibPath)) {
			jnaLibPath = vlcPath.getAbsolutePath();
		}else {
			// The separator is the Windows path-list separator.
			jnaLibPath = vlcPath.getAbsolutePath()+";" + jnaLibPath;
		}
		logger.debug("jnaLibPath for vlc : " +jnaLibPath);
		System.setProperty("jna.library.path", jnaLibPath);
		File vlcDllPath = new File(vlcPath, RuntimeUtil.getLibVlcLibraryName()+".dll");
		if (!vlcDllPath.exists()) {
			throw new FileNotFoundException("VLC dll file not found : " + vlcDllPath.getAbsolutePath());
		}
		// Skips discovery and System.load once a call has already succeeded.
		if (!isLoaded) {
			NativeDiscovery discovery = new NativeDiscovery(new WindowsNativeDiscoveryStrategy());
		    boolean found = discovery.discover();

		    if (found) {
		    	logger.debug("VLC found : " + "discovery.discover success");
			    // System.load needs an absolute path.
			    System.load(vlcDllPath.getAbsolutePath());
			    isLoaded = true;
		    }
		    
		}
		return isLoaded;
	}
	
	public static boolean isLoaded () {
		return isLoaded;
	}
}
