/*
 * Runs rdiff's signature, delta and patch steps end to end on files in a temporary folder.
 * roundTrip checks that patching gives the new data back and returns the delta's size, so tests
 * can judge block matching. The other tests pin the byte format against librsync and check that a
 * signature with a bad magic is refused.
 */
package rdiff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RdiffTest {
	/**
	 * A fresh folder for each test, deleted afterwards, so the fixed names basis, sig, delta and
	 * out never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * A fixed seed gives the same array on every run, and different seeds give unrelated data.
	 */
	private static byte[] random(int len, long seed) {
		byte[] b = new byte[len];
		new Random(seed).nextBytes(b);
		return b;
	}

	// returns the delta's length after checking that patching gives newData back
	private long roundTrip(byte[] basisData, byte[] newData) throws Exception {
		File basis = write("basis", basisData);
		File sig = new File(tmp.getRoot(), "sig");
		File delta = new File(tmp.getRoot(), "delta");
		File out = new File(tmp.getRoot(), "out");
		long crc = RdiffSignature.generateSignature(basis, sig);
		RdiffDelta.generateDelta(sig, crc, write("new", newData), delta);
		RdiffPatch.applyPatch(basis, delta, out);
		assertArrayEquals(newData, Files.readAllBytes(out.toPath()));
		return delta.length();
	}

	@Test
	public void roundTripSharingMostBlocks() throws Exception {
		byte[] basis = random(100000, 1);
		byte[] changed = basis.clone();
		// Only bytes 40000 to 40049 change, so only the blocks over that span differ, and the
		// delta must stay under 10000 bytes.
		System.arraycopy(random(50, 2), 0, changed, 40000, 50);
		assertTrue(roundTrip(basis, changed) < changed.length / 10);
	}

	@Test
	public void roundTripSharingNothing() throws Exception {
		byte[] other = random(30000, 4);
		// With no blocks in common, the delta has to carry all 30000 new bytes, so it is expected
		// to be longer than them.
		assertTrue(roundTrip(random(20000, 3), other) > other.length);
	}

	@Test(expected = IllegalArgumentException.class)
	public void signatureWithBadMagicIsRefused() throws Exception {
		File sig = write("sig", new byte[] { 0x72, 0x73, 0x01, 0x37, 0, 0, 8, 0, 0, 0, 0, 8 });
		RdiffDelta.generateDelta(sig, write("new", random(100, 5)), new File(tmp.getRoot(), "delta"));
	}

	// bytes of `rdiff -H md4 -R rollsum -b 32 -S 8 signature` for bytes i*7, i < 100
	@Test
	public void signatureMatchesLibrsync() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps: for example, i = 40 gives 280, which is stored as 24.
			data[i] = (byte) (i * 7);
		}
		File sig = new File(tmp.getRoot(), "sig");
		// Block length 32 and strong sum length 8 match -b and -S in the comment above, so the 100
		// bytes form three full blocks and one block of 4.
		RdiffSignature.generateSignature(write("basis", data), sig, 32, 8, RdiffSignature.DEFAULT_STRONG_SUM_ALGORITHM);
		assertEquals("727301360000002000000008D52011708CF5AD1164BACAED292012704E2E1A1CF8C8FD6F642013706954B9B8D039202C07BC0326387144CEC9581CB4",
				RdiffSignature.toHex(Files.readAllBytes(sig.toPath())));
	}

	// librsync writes literals of up to 64 bytes as one command byte 0x01..0x40
	@Test
	public void patchAppliesLibrsyncShortLiteral() throws Exception {
		File basis = write("basis", "0123456789".getBytes("US-ASCII"));
		// The hex starts below 0x80, so toByteArray adds no sign byte and yields exactly these
		// bytes.
		File delta = write("delta", new BigInteger("727302360361626345020400", 16).toByteArray());
		File out = new File(tmp.getRoot(), "out");
		RdiffPatch.applyPatch(basis, delta, out);
		assertArrayEquals("abc2345".getBytes("US-ASCII"), Files.readAllBytes(out.toPath()));
	}
}
