/*
 * Checks that WindowsInstallDirectoryProvider reports itself unsupported; the test expects a
 * machine that is not Windows.
 */
package uk.co.caprica.vlcj.factory.discovery.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class WindowsInstallDirectoryProviderTest {

	@Test
	void unsupportedOffWindows() {
		assertFalse(new WindowsInstallDirectoryProvider().supported());
	}
}
