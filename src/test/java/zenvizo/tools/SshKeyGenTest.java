/*
 * Drives the SshKeyGen command line and captures what it prints by swapping System.out inside run.
 * One test generates a DSA key and an RSA key protected by a pass phrase. It reads both back with
 * -read and checks that a key written without -p holds no ENCRYPTED marker. The other generates a
 * key directly through SshKeyGen.generate and expects a read with the wrong pass phrase to report
 * failure rather than throw.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SshKeyGenTest {
	@TempDir
	Path dir;

	/**
	 * System.out is restored in finally, so an exception from main still leaves later tests
	 * printing to the console. The auto-flushing PrintStream makes everything printed reach the
	 * buffer before toString.
	 */
	static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			SshKeyGen.main(args);
		}
		finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	void generateThenReadWithPassPhrase() throws Exception {
		String dsa = new File(dir.toFile(), "id_dsa").getPath();
		String rsa = new File(dir.toFile(), "id_rsa").getPath();
		assertTrue(run("-f", dsa, "-p", "secret").contains("Finger print: "));
		// The RSA key uses a 2048-bit size and the comment me@here, which the read below must find
		// again.
		assertTrue(run("-f", rsa, "-p", "secret", "-t", "RSA", "-s", "2048", "-c", "me@here").contains("Finger print: "));
		assertTrue(new File(rsa + ".pub").exists());
		String read = run("-f", rsa, "-p", "secret", "-read");
		assertTrue(read.contains("Comment=me@here"), read);
		assertTrue(read.contains("Decrypt OK"), read);
		assertTrue(run("-f", dsa, "-p", "secret", "-read").contains("Decrypt OK"));
		String plain = new File(dir.toFile(), "id_plain").getPath();
		run("-f", plain);
		// The private key file is read as text; without a pass phrase it must not carry the
		// ENCRYPTED header.
		assertFalse(java.nio.file.Files.readString(Path.of(plain)).contains("ENCRYPTED"), "no pass phrase, no encryption");
	}

	@Test
	void readWithWrongPassPhraseSaysSo() throws Exception {
		String rsa = new File(dir.toFile(), "id_rsa").getPath();
		SshKeyGen.generate(rsa, "secret", "c", com.jcraft.jsch.KeyPair.RSA, 2048);
		String read = run("-f", rsa, "-p", "wrong", "-read");
		assertFalse(read.contains("Decrypt OK"), read);
		assertTrue(read.contains("Decrypt FAILED"), read);
	}
}
