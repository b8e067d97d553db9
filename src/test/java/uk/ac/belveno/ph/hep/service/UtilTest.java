/*
 * Checks Util.getAvailableRunType, which reads a file into CandidateRuns, one per line, each line
 * holding four whitespace-separated fields.
 */
package uk.ac.belveno.ph.hep.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.belveno.ph.hep.datamodel.CandidateRun;

public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String file(String content) throws IOException {
		File f = tmp.newFile();
		Files.write(f.toPath(), content.getBytes());
		return f.getPath();
	}

	@Test
	public void readsOneRunPerLine() throws Exception {
		// The second line mixes a tab and two spaces, and it still splits into major version,
		// domain, run type and version, in that order.
		List<CandidateRun> runs = Util.getAvailableRunType(file("1 mps mpsNoiseTest 4\n2\tdry  dryGlobal 7\n"));
		assertEquals(2, runs.size());
		CandidateRun r = runs.get(1);
		assertEquals("2 dry dryGlobal 7", r.getMajorVersion() + " " + r.getDomain() + " " + r.getRunType() + " "
				+ r.getVersion());
	}

	@Test
	public void rejectsShortLinesFifthFieldsAndMissingFiles() throws Exception {
		try {
			// A three-field line fails with NoSuchElementException, the error StringTokenizer
			// gives when a token is missing, even though a good line comes before it.
			Util.getAvailableRunType(file("1 mps mpsNoiseTest 4\n1 mps mpsNoiseTest\n"));
			fail("short line accepted");
		} catch (NoSuchElementException expected) {
		}
		try {
			// A fifth field is reported as a RuntimeException with this exact message.
			Util.getAvailableRunType(file("1 mps mpsNoiseTest 4 extra\n"));
			fail("fifth field accepted");
		} catch (RuntimeException expected) {
			assertEquals("StringTokenizer reports more elements!", expected.getMessage());
		}
		try {
			// A missing file surfaces as an IOException.
			Util.getAvailableRunType(tmp.getRoot() + "/missing");
			fail("missing file read");
		} catch (IOException expected) {
		}
	}
}
