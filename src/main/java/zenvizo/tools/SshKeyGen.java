/*
 * Generates an SSH key pair with JSch, writing the private key to the given file and the public
 * key to the same name plus ".pub", and returns the fingerprint. The overloads fill in the missing
 * arguments step by step until they reach the five-argument method that does the work. main either
 * generates a pair from its options or, with -read, loads an existing private key and prints its
 * fingerprint, comment and base64 public key blob, testing the passphrase when one is given.
 */
package zenvizo.tools;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.net.InetAddress;

import zenvizo.util.Base64Coder;
import zenvizo.util.StringUtility;

/**
 * Writes a key pair with JSch. The defaults are RSA, 3072 bits, an empty passphrase, and a
 * user@host comment.
 */
public class SshKeyGen {
	public static String generate(String filename) throws Exception {
		String comment = System.getProperty("user.name");
		try {
			// If the host lookup fails, the comment stays as the bare user name.
			comment += "@" + InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
		}
		return generate(filename, "", comment);
	}

	public static String generate(String filename, String passphrase) throws Exception {
		String comment = System.getProperty("user.name");
		try {
			comment += "@" + InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
		}
		return generate(filename, passphrase, comment);
	}

	public static String generate(String filename, String passphrase, String comment) throws Exception {
		return generate(filename, passphrase, comment, KeyPair.RSA);
	}

	public static String generate(String filename, String passphrase, String comment, int type)
			throws Exception {
		// Size follows the type: 3072 for RSA, 1024 for any other type.
		return generate(filename, passphrase, comment, type, type == KeyPair.RSA ? 3072 : 1024);
	}

	public static String generate(String filename, String passphrase, String comment,
			int type, int size) throws Exception {
		JSch jsch = new JSch();

		KeyPair kpair = KeyPair.genKeyPair(jsch, type, size);
		// The passphrase must not be null; an empty one passes null to JSch, so the private key is
		// written unencrypted.
		kpair.writePrivateKey(filename, passphrase.isEmpty() ? null : passphrase.getBytes());
		kpair.writePublicKey(filename + ".pub", comment);
		kpair.dispose();

		return kpair.getFingerPrint();
	}

	private static void usage() {
		System.err.println("usage: SshKeyGen <-f filename> <-p passphrase> "
				+ "[-c comment] [-t type (DSA|RSA)][-s size]");
	}

	public static void main(String[] args) throws Exception {
		String filename = null;
		String password = "";
		int type = KeyPair.RSA;
		// -1 means no -s option; it is resolved from the type only when generating, since -read
		// ignores it.
		int size = -1;
		boolean read = false;

		String comment = System.getProperty("user.name");
		try {
			comment += "@" + InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
		}

		for (int i = 0; i < args.length; i++) {
			// Value options match only when an argument follows; otherwise they and any unknown
			// arguments are ignored.
			if ("-f".equals(args[i]) && i < args.length - 1) {
				filename = args[++i];
			}
			else if ("-p".equals(args[i]) && i < args.length - 1) {
				password = args[++i];
			}
			else if ("-c".equals(args[i]) && i < args.length - 1) {
				comment = args[++i];
			}
			else if ("-s".equals(args[i]) && i < args.length - 1) {
				// A non-numeric size makes parseInt throw before anything is written.
				size = Integer.parseInt(args[++i]);
			}
			else if ("-t".equals(args[i]) && i < args.length - 1) {
				String t = args[++i];
				// Any value other than "rsa" (in any case) selects DSA.
				if ("rsa".equalsIgnoreCase(t)) {
					type = KeyPair.RSA;
				}
				else {
					type = KeyPair.DSA;
				}
			}
			else if ("-read".equals(args[i])) {
				read = true;
			}
			else if ("-?".equals(args[i])) {
				usage();
				return;
			}
		}

		if (filename == null) {
			usage();
			return;
		}

		// With -read, the file must hold an existing private key, and -p only tests decryption
		// instead of setting a passphrase.
		if (read) {
			JSch jsch = new JSch();
			KeyPair kpair = KeyPair.load(jsch, filename);
			System.out.println("FingerPrint=" + kpair.getFingerPrint());
			System.out.println("Comment=" + kpair.getPublicKeyComment());
			String s = new String(Base64Coder.encode(kpair.getPublicKeyBlob()));
			System.out.println("Public key=" + s);
			if (! StringUtility.isEmpty(password)) {
				System.out.println(kpair.decrypt(password) ? "Decrypt OK" : "Decrypt FAILED: wrong pass phrase");
			}
		}
		else {
			if (size < 0) {
				size = type == KeyPair.RSA ? 3072 : 1024;
			}
			String s = generate(filename, password, comment, type, size);
			System.out.println("Private key generated in " + filename);
			System.out.println("Public key generated in " + filename + ".pub");
			System.out.println("Finger print: " + s);
		}
	}
}
