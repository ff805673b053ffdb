package com.cydelor.lib;

import static org.junit.Assert.*;

import com.cydelor.lib.crypto.PgpCrypto;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.Random;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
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
		Security.addProvider(new BouncyCastleProvider());
		publicKey = folder.newFile("public.asc");
		secretKey = folder.newFile("secret.asc");
		generated = PgpCrypto.generateKeyPair("alice <alice@example.org>", publicKey.getPath(), secretKey.getPath(), "s3cret");
	}

	private static PGPPrivateKey privateKey(String password) throws Exception {
		try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(secretKey))) {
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
		byte[] data = new byte[(1 << 20) + 4099];
		new Random(3).nextBytes(data);
		File opened = folder.newFile();
		assertEquals("", new PgpCrypto().decryptFile(encrypted(data).getPath(), opened.getPath(), privateKey("s3cret")));
		assertArrayEquals(data, Files.readAllBytes(opened.toPath()));
	}

	@Test
	public void decryptionErrorsAreReturned() throws Exception {
		File opened = new File(folder.getRoot(), "opened");
		assertEquals("secret key for message not found.", new PgpCrypto().decryptFile(encrypted(new byte[] {1, 2}).getPath(), opened.getPath(), null));
		assertFalse(opened.exists());
		String missing = folder.getRoot() + "/missing.pgp";
		assertTrue(new PgpCrypto().decryptFile(missing, opened.getPath(), privateKey("s3cret")).contains(missing));
	}
}
