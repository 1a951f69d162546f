/*
 * Checks VLCLoader.load stage by stage against a temporary data directory. First the ext/vlc
 * folder must exist; then it is put in front of jna.library.path; then the library file must be
 * present. After that, the load reports false off Windows.
 */
package com.brametix.thirdparty.vlc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil;

class VLCLoaderTest {

	@TempDir
	Path dataDir;

	@AfterEach
	void clearProperties() {
		// Both properties are global to the JVM, so each test ends by clearing them.
		System.clearProperty("brametix.data.dir");
		System.clearProperty("jna.library.path");
	}

	@Test
	void missingVlcFolderIsReported() {
		System.setProperty("brametix.data.dir", dataDir.toString());
		FileNotFoundException e = assertThrows(FileNotFoundException.class, VLCLoader::load);
		assertTrue(e.getMessage().startsWith("VLC Dir Path not found"));
	}

	@Test
	void missingDllIsReportedAfterThePathIsPrefixed() throws Exception {
		File vlc = Files.createDirectories(dataDir.resolve("ext").resolve("vlc")).toFile();
		System.setProperty("brametix.data.dir", dataDir.toString());
		FileNotFoundException e = assertThrows(FileNotFoundException.class, VLCLoader::load);
		assertTrue(e.getMessage().startsWith("VLC dll file not found"));
		assertEquals(vlc.getAbsolutePath(), System.getProperty("jna.library.path"));

		System.setProperty("jna.library.path", "/opt/other");
		assertThrows(FileNotFoundException.class, VLCLoader::load);
		// An existing path is kept after the VLC folder, joined by a semicolon: /opt/other becomes
		// <vlc>;/opt/other.
		assertEquals(vlc.getAbsolutePath() + ";/opt/other", System.getProperty("jna.library.path"));
	}

	@Test
	void windowsDiscoveryIsUnsupportedOffWindows() throws Exception {
		Path vlc = Files.createDirectories(dataDir.resolve("ext").resolve("vlc"));
		// The name is libvlc's platform library name plus .dll, which passes the file check.
		Files.createFile(vlc.resolve(RuntimeUtil.getLibVlcLibraryName() + ".dll"));
		System.setProperty("brametix.data.dir", dataDir.toString());
		assertFalse(VLCLoader.load());
		assertFalse(VLCLoader.isLoaded());
	}
}
