/*
 * Finds libVLC with vlcj native discovery and loads it once; a failed search leaves the flag
 * unset, so later calls retry.
 */
package com.brametix.vlc;

import java.io.File;

import uk.co.caprica.vlcj.binding.RuntimeUtil;
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery;

public class VLCLoader {

	static boolean isLoaded = false;
	
	public synchronized static boolean load(){
		if(!isLoaded){
			NativeDiscovery discovery = new NativeDiscovery();
			boolean found = discovery.discover();
			if(!found){
				System.out.println("vlc not find");
			}else{
				System.out.println("vlc find: "+discovery.discoveredPath());
				// Builds the path with a .dll suffix, so only Windows library names fit.
				String dllPath = discovery.discoveredPath()+File.separator+RuntimeUtil.getLibVlcLibraryName()+".dll";
				System.load(dllPath);
				System.out.println("vlc loaded: "+dllPath);
				isLoaded = true;
			}
		}
		return isLoaded;
	}
	
}
