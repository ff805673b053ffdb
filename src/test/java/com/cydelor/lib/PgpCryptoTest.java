/*
 * Generates one passphrase-protected PGP key pair in a class-wide temporary folder, then tests
 * PgpCrypto's file encryption and decryption with it. privateKey reads the secret key back through
 * Bouncy Castle directly, not through PgpCrypto, and encrypted seals given bytes to the generated
 * public key. The tests expect decryption failures to come back as message strings and leave no
 * output file. Encryption failures are expected to be thrown as exceptions, again with no output
 * left behind.
 */
package com.cydelor.lib;

import static org.junit.Assert.*;

import com.cydelor.lib.crypto.PgpCrypto;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Random;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PgpCryptoTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static File publicKey, secretKey;
	private static boolean generated;

	@BeforeClass
	public static void generate() throws Exception {
		// privateKey asks for the provider named "BC", so it must be registered first.
		Security.addProvider(new BouncyCastleProvider());
		publicKey = folder.newFile("public.asc");
		secretKey = folder.newFile("secret.asc");
		// The result is kept and asserted in the first test, not thrown here, so a failed
		// generation shows up as a test failure.
		generated = PgpCrypto.generateKeyPair("alice <alice@example.org>", publicKey.getPath(), secretKey.getPath(), "s3cret");
	}

	private static PGPPrivateKey privateKey(String password) throws Exception {
		try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(secretKey))) {
			// Takes the first key ring and its master secret key; with the wrong passphrase,
			// extractPrivateKey throws PGPException.
			return new PGPSecretKeyRingCollection(in, new JcaKeyFingerprintCalculator()).getKeyRings().next().getSecretKey()
					.extractPrivateKey(new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(password.toCharArray()));
		}
	}

	private static File encrypted(byte[] data) throws Exception {
		File plain = folder.newFile(), sealed = folder.newFile();
		Files.write(plain.toPath(), data);
		new PgpCrypto().encryptFile(plain.getPath(), sealed.getPath(), publicKey.getPath());
		return sealed;
	}

	@Test
	public void generatedKeyPairRoundTripsLargeBinaryFile() throws Exception {
		assertTrue(generated);
		assertTrue(Files.readString(publicKey.toPath()).startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----"));
		assertThrows(PGPException.class, () -> privateKey("wrong"));
		// (1 << 20) + 4099 is 1052675 bytes, an uneven size above one MiB, filled from fixed seed
		// 3.
		byte[] data = new byte[(1 << 20) + 4099];
		new Random(3).nextBytes(data);
		File opened = folder.newFile();
		// An empty string from decryptFile means success.
		assertEquals("", new PgpCrypto().decryptFile(encrypted(data).getPath(), opened.getPath(), privateKey("s3cret")));
		assertArrayEquals(data, Files.readAllBytes(opened.toPath()));
	}

	@Test
	public void decryptionErrorsAreReturned() throws Exception {
		File opened = new File(folder.getRoot(), "opened");
		// With no private key, decryption is expected to return this text and not create the
		// output file.
		assertEquals("secret key for message not found.", new PgpCrypto().decryptFile(encrypted(new byte[] {1, 2}).getPath(), opened.getPath(), null));
		assertFalse(opened.exists());
		String missing = folder.getRoot() + "/missing.pgp";
		// A missing input file's error text must include its path.
		assertTrue(new PgpCrypto().decryptFile(missing, opened.getPath(), privateKey("s3cret")).contains(missing));
		File sealed = encrypted(new byte[5000]);
		byte[] bytes = Files.readAllBytes(sealed.toPath());
		// Flipping the lowest bit of the middle byte corrupts the sealed data, so the integrity
		// check must fail and no output may remain.
		bytes[bytes.length / 2] ^= 1;
		Files.write(sealed.toPath(), bytes);
		assertEquals("message failed integrity check", new PgpCrypto().decryptFile(sealed.getPath(), opened.getPath(), privateKey("s3cret")));
		assertFalse(opened.exists());
		RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
		// A fresh 4096-bit RSA key, with exponent 0x11 and prime certainty 25, that has no link to
		// the recipient key; any non-empty error counts as a pass.
		generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x11), new SecureRandom(), 4096, 25));
		PGPPrivateKey stranger = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date()).getPrivateKey();
		assertFalse(new PgpCrypto().decryptFile(encrypted(new byte[] {1}).getPath(), opened.getPath(), stranger).isEmpty());
		assertFalse(opened.exists());
	}

	@Test
	public void encryptionErrorsAreThrownAndLeaveNoOutput() throws Exception {
		File sealed = new File(folder.getRoot(), "sealed.pgp"), junk = folder.newFile();
		Files.writeString(junk.toPath(), "not a key");
		// A missing plaintext throws FileNotFoundException, and a key file holding junk throws
		// IllegalArgumentException; neither may leave sealed.pgp behind.
		assertThrows(FileNotFoundException.class, () -> new PgpCrypto().encryptFile(folder.getRoot() + "/missing", sealed.getPath(), publicKey.getPath()));
		assertFalse(sealed.exists());
		assertThrows(IllegalArgumentException.class, () -> new PgpCrypto().encryptFile(junk.getPath(), sealed.getPath(), junk.getPath()));
		assertFalse(sealed.exists());
	}
}
