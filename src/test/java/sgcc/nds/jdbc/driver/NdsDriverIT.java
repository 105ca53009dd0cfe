/*
 * Runs NdsDriver's main from the built jar in a new JVM, and expects exit code 0 and the version
 * line in the combined output. The jar path is relative, so the jar must already be packaged under
 * target.
 */
package sgcc.nds.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class NdsDriverIT {

	@Test
	void mainPrintsTheJarVersion() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				"target/nds-jdbc-3.0.jar", "sgcc.nds.jdbc.driver.NdsDriver").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor() == 0 && out.contains("proxy Version : 3.0"), out);
	}
}
