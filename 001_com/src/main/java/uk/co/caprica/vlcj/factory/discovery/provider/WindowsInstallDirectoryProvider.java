package uk.co.caprica.vlcj.factory.discovery.provider;

import com.brametix.core.service.FileManager;
import com.brametix.util.Utils;
import com.brametix.vlc.config.VLCConfig;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import uk.co.caprica.vlcj.binding.RuntimeUtil;

/**
 * Provides possible installation directories for VLC on Windows.
 * <p>
 * This fetches the path for <code>InstallDir</code> from the registry entry <code>HKEY_LOCAL_MACHINE\SOFTWARE\VideoLAN\VLC</code>
 * using {@link Advapi32Util}, falling back to a configured directory when the registry has none.
 */
public class WindowsInstallDirectoryProvider implements DiscoveryDirectoryProvider {

  private static final String VLC_REGISTRY_KEY = "SOFTWARE\\VideoLAN\\VLC";

  private static final String VLC_INSTALL_DIR_KEY = "InstallDir";

  @Override
  public int priority() {
    return -3;
  }

  @Override
  public String[] directories() {
    String installDir = getVlcInstallDir();
    // A null result yields an empty array, meaning no candidate directory.
    if (installDir != null) {
      return new String[]{installDir};
    }
    else {
      return new String[] {};
    }
  }

  @Override
  public boolean supported() {
    return RuntimeUtil.isWindows();
  }

	/**
	 * The registry value comes first; a read exception or an empty value falls back to a fixed
	 * directory in test mode, otherwise to FileManager's VLC directory.
	 */
	private String getVlcInstallDir(){
		// Starts empty so a failed registry read still reaches the fallback below.
		String installDir = "";
		try {
			installDir =  Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, VLC_REGISTRY_KEY, VLC_INSTALL_DIR_KEY);			
		} catch (Exception e) {
			System.out.println("vlc dir not fint from registry. : "+e.getMessage());
		}
		if(Utils.isEmpty(installDir)){
			if(VLCConfig.isTestMode()){
				installDir = "Z:\\RCPDEV\\vlc\\vlc_dist";
			}else{
				installDir = FileManager.getInstance().getVLCDirPath();
			}
		}
		System.out.println(">>vlc dir:"+installDir);
		return installDir;
	}

}
