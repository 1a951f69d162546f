package com.brametix.core.service;

import java.io.File;

public class FileManager {

	private static final FileManager instance = new FileManager();

	public static FileManager getInstance() {
		return instance;
	}

	/**
	 * The bundled VLC directory, &lt;brametix.data.dir&gt;/ext/vlc, as VLCLoader uses it.
	 */
	public String getVLCDirPath() {
		// With brametix.data.dir unset, the parent is null and ext/vlc resolves against the
		// working directory.
		return new File(System.getProperty("brametix.data.dir"), "ext" + File.separator + "vlc").getAbsolutePath();
	}
}
