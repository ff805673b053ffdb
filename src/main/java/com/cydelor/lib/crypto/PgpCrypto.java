/*
 * Encrypts a file with OpenPGP for the first encryption key found in a public key file, decrypts
 * such a file with a given private key, and generates an armored RSA key pair. Encryption flows
 * encryptFile, then readPublicKey and findEncryptionKey, then writeEncrypted, which streams the
 * input through an AES-256 encrypted packet with an integrity packet wrapping a literal data
 * packet. Decryption flows decryptFile into decryptToFile, which unwraps the encrypted list, an
 * optional compressed layer and the literal data, and checks integrity afterwards. Checked
 * exceptions are turned into unchecked ones through rethrow.
 */
package com.cydelor.lib.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.util.io.Streams;

public final class PgpCrypto {

	private String appDir = "";
	private String javaPath = "";
	private String osName = "";
	private String fileSeparator = "";
	private final String lineBreak = "\r\n";
	private String extraText = "";
	private String extraLabel = "";

	private final char quoteChar = '"';

	public PgpCrypto() { //constructor
		System.getProperties();
		// Keeps the first three characters of os.name in upper case, e.g. "Linux" becomes "LIN"; a
		// name shorter than three characters makes substring throw.
		osName = (System.getProperty("os.name")).substring(0, 3).toUpperCase();

		fileSeparator = System.getProperty("file.separator");

		// For example a home of /home/u on a system using "/" gives /home/u/torhamer.
		this.appDir = System.getProperty("user.home") + fileSeparator + "torhamer";

		this.javaPath = System.getProperty("java.home") + fileSeparator + "bin" + fileSeparator + "java";
	}

	private static void decryptToFile(
			InputStream    input,
            PGPPrivateKey pgpPrivKey,
            String outputFileName)
	{
		try
		{
			// The decoder stream detects ASCII armor, so both armored and binary input are
			// accepted.
			input = PGPUtil.getDecoderStream(input);

			try
			{
				JcaPGPObjectFactory pgpF = new JcaPGPObjectFactory(input);
				PGPEncryptedDataList    enc;

				Object o = pgpF.nextObject();

				//
				// the first object might be a PGP marker packet.
				//
				if (o instanceof PGPEncryptedDataList)
				{
					enc = (PGPEncryptedDataList)o;
				}
				else
				{
					// If this second object is not an encrypted data list either, the cast throws
					// ClassCastException, which reaches the caller through rethrow.
					enc = (PGPEncryptedDataList)pgpF.nextObject();
				}

				//
				// take the last encrypted data object
				//
				Iterator                    it = enc.getEncryptedDataObjects();
				PGPPublicKeyEncryptedData   pbe = null;
				
				// After the loop pbe holds the last entry, so with several recipients only the
				// last is tried; an empty list leaves pbe null.
				while (it.hasNext())
				{
					pbe = (PGPPublicKeyEncryptedData)it.next();
				}

				if (pgpPrivKey == null)
				{
					throw new IllegalArgumentException("secret key for message not found.");
				}

				// Looks up the provider named "BC", which in this class is registered only by
				// writeEncrypted, so it must already be installed when decrypting.
				InputStream clear = pbe.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(pgpPrivKey));

				JcaPGPObjectFactory pgpFact = new JcaPGPObjectFactory(clear);

				PGPLiteralData ld = null;
				Object message = pgpFact.nextObject();

				// Only one level of compression is unwrapped before the literal data is expected.
				if (message instanceof  PGPCompressedData)
				{
					PGPCompressedData cData = (PGPCompressedData)message;
					JcaPGPObjectFactory pgpFact2 = new JcaPGPObjectFactory(cData.getDataStream());

					message = pgpFact2.nextObject();
				}

				if (message instanceof PGPLiteralData)
				{
					ld = (PGPLiteralData)message;

					InputStream unc = ld.getInputStream();

					// The plaintext is written to the output file before integrity is checked,
					// which is why a failed check deletes that file afterwards.
					try (OutputStream fOut = new BufferedOutputStream(new FileOutputStream(outputFileName)))
					{
						Streams.pipeAll(unc, fOut);
					}

				}
				else if (message instanceof PGPOnePassSignatureList)
				{
					throw new PGPException("encrypted message contains a signed message - not literal data.");
				}
				else
				{
					throw new PGPException("message is not a simple encrypted file - type unknown.");
				}

				// verify can only judge the data after the whole stream has been read, which
				// pipeAll above has done.
				if (pbe.isIntegrityProtected())
				{
					if (!pbe.verify())
					{
						new File(outputFileName).delete();
						throw new PGPException("message failed integrity check");
					}
					else
					{
						System.err.println("message integrity check passed");
					}
				}
				else
				{
					System.err.println("no message integrity check");
				}
			}
			catch (PGPException e)
			{
				System.err.println(e);
				if (e.getUnderlyingException() != null)
				{
					e.getUnderlyingException().printStackTrace();
				}
				// The exception is logged and then rethrown, so the caller still sees it.
				throw e;
			}
		}
		catch (Throwable th) { throw rethrow(th); }
	}
	
	public final void encryptFile(String filein, String fileout, String filekey) {
		System.out.println("******** KRYPTO - filein="+filein);
		System.out.println("******** KRYPTO - fileout="+fileout);
		System.out.println("******** KRYPTO - filekey="+filekey);
		
		// The literal packet inside the output records the bare file name of fileout, not its full
		// path.
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileout)))
		{
			writeEncrypted(
					out,
					filein,
					readPublicKey(filekey),
					true,
					new File(fileout).getName()
			);

			out.close();
			
			System.out.println("******** KRYPTO - closed file="+fileout);
		}
		catch (Exception e)
		{
			// Removes the partly written output file when reading the key or encrypting fails.
			new File(fileout).delete();
			throw rethrow(e);
		}
	}

	private static void writeEncrypted(
			BufferedOutputStream out,
			String inputPath,
			PGPPublicKey PGP_PUBLIC_KEY,
			boolean integrityCheck,
			String outFileName) {

		// Registers Bouncy Castle as the first provider; if it is already installed the call
		// changes nothing.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);

		// 1 << 20 is 1,048,576 bytes, used for the read buffer, the buffered stream and both
		// packet buffers.
		final int BUFFER_SIZE = 1 << 20; // 1MB buffer

		final File file = new File(inputPath);

		java.io.BufferedInputStream inStream = null;

		// PGP symmetric cipher
		final int PGP_SYMMETRIC_CIPHER = SymmetricKeyAlgorithmTags.AES_256;

		PGPEncryptedDataGenerator encDataGen = null;

		OutputStream outStream = null;

		OutputStream cryptOut = null;

		PGPLiteralDataGenerator literalGenWithMetaData = null;

		OutputStream literalOut = null;

		try {
			inStream = new java.io.BufferedInputStream(new java.io.FileInputStream(file));
		} catch (Exception e) {
			throw rethrow(e);
		}

		try {
			encDataGen = new PGPEncryptedDataGenerator(
					new BcPGPDataEncryptorBuilder(PGP_SYMMETRIC_CIPHER)
					.setWithIntegrityPacket(true)
					.setSecureRandom(new SecureRandom())
			);
			encDataGen = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(PGP_SYMMETRIC_CIPHER).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));

			// The random session key is wrapped for this public key, so only its matching private
			// key can read the file.
			encDataGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(PGP_PUBLIC_KEY ));

			outStream = new BufferedOutputStream(out, BUFFER_SIZE);

			// Opening with a buffer rather than a length writes partial-length packets, so the
			// input size need not be known in advance.
			cryptOut = encDataGen.open(outStream, new byte[BUFFER_SIZE]);

		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}

		// Create the Literal Data packet
		literalGenWithMetaData = new PGPLiteralDataGenerator(true);

		try {
			// Marks the content as binary and stamps it with the current time as its modification
			// date.
			literalOut = literalGenWithMetaData.open(
					cryptOut,
					PGPLiteralData.BINARY,
					outFileName,
					new Date(),
					new byte[BUFFER_SIZE]);
		}
		catch (Exception e) {
		}

		byte[] bufferOfBytes = new byte[BUFFER_SIZE];
		int bytesRead;
		try {
			// Read 1MB at a time.
			bytesRead = inStream.read(bufferOfBytes);
			// read returns -1 at end of file, which ends the loop; each chunk is written and
			// flushed before the next read.
			while (bytesRead >= 0) {
				literalOut.write(bufferOfBytes, 0, bytesRead);
				literalOut.flush();
				bytesRead = inStream.read(bufferOfBytes);
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
		try
		{
			// Streams close from innermost to outermost: the literal packet must be finished
			// before the encrypted stream is closed, and that before the underlying output.
			inStream.close();
			literalOut.close();
			literalGenWithMetaData.close();
			cryptOut.close();
			outStream.close();
			encDataGen.close();
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}

	}
	
	/**
	 * Returns the empty string on success, otherwise the exception's message, which can itself be
	 * null.
	 */
	public final String decryptFile(String filein, String fileout, PGPPrivateKey PgpPrivKey) {
		String error = "";
		try (InputStream in = new BufferedInputStream(new FileInputStream(filein))) {
			decryptToFile(in, PgpPrivKey, fileout);
		}
		catch (Exception e) {
			error = e.getMessage();
		}
		return error;
	}
	
	public static boolean generateKeyPair(
			String id,
			String filecertout, String fileprivout,
			String set_password)
	{
		char[] pass = set_password.toCharArray();
		
		RSAKeyPairGenerator kpg = new RSAKeyPairGenerator();

		// Public exponent 0x11 is 17, the modulus is 4096 bits, and 25 is the certainty used in
		// the prime tests.
		kpg.init(
				new RSAKeyGenerationParameters(
						BigInteger.valueOf(0x11),
						new SecureRandom(),
						4096,
						25
				)
		);

		AsymmetricCipherKeyPair kp = kpg.generateKeyPair();

		BcPGPKeyPair rsakp_sign = null;

		try {
			// RSA_GENERAL marks a key usable for both signing and encryption; the creation time is
			// now.
			rsakp_sign = new BcPGPKeyPair(
					PGPPublicKey.RSA_GENERAL,
					kp,
					new Date()
			);

			// Self-certifies the key for the given user id with SHA-1 signatures and protects the
			// private part with AES-256 derived from the password.
			PGPSecretKey secret = new PGPSecretKey(
					PGPSignature.DEFAULT_CERTIFICATION,
					rsakp_sign,
					id,
					null, null,
					new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA1),
					new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256).build(pass)
			);

			// KEYRING block for secure-key
			PGPPublicKey key = secret.getPublicKey();

			// The secret key goes armored to fileprivout, then the public key to filecertout; any
			// exception returns false, possibly after the first file is written.
			byte[] keybytes = secret.getEncoded();
			// Closing an ArmoredOutputStream leaves the stream under it open, so fileOut is closed last.
			OutputStream fileOut = new FileOutputStream(fileprivout);
			OutputStream armoredOut = new ArmoredOutputStream(fileOut);
			OutputStream fOut = new BufferedOutputStream(armoredOut);
			fOut.write(keybytes);
			fOut.close();
			armoredOut.close();
			fileOut.close();

			keybytes = key.getEncoded();
			fileOut = new FileOutputStream(filecertout);
			armoredOut = new ArmoredOutputStream(fileOut);
			fOut = new BufferedOutputStream(armoredOut);
			fOut.write(keybytes);
			fOut.close();
			armoredOut.close();
			fileOut.close();
			return true;

		} catch (Exception e) {
		}
		return false;
	}

	public static PGPPublicKey readPublicKey(String fileName) throws IOException
	{
		try (InputStream keyIn = new BufferedInputStream(new FileInputStream(fileName)))
		{
			return findEncryptionKey(keyIn);
		}
	}

	/**
	 * Look through the key ring collection, finding the first encryption key.
	 * NOTE: key rings can have any number of member keys
	 *
	 */
	private static PGPPublicKey findEncryptionKey(InputStream keyIn) {
		try {
			// Input may be armored or binary, as the decoder stream handles both.
			PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyIn), new JcaKeyFingerprintCalculator());

			// iterate over the keyrings
			Iterator rIt = pgpPub.getKeyRings();
			// Returns the first key with isEncryptionKey across all rings in collection order; if
			// none qualifies, the exception below is rethrown unchanged.
			while (rIt.hasNext()) {
				PGPPublicKeyRing kRing = (PGPPublicKeyRing) rIt.next();

				// iterate over the keys in the key ring
				Iterator  kIt = kRing.getPublicKeys();
				while (kIt.hasNext()) {
					PGPPublicKey k = (PGPPublicKey) kIt.next();
					// if this is an encryption key, return it
					if (k.isEncryptionKey()) {
						return k;
					}
				}
			}

			throw new IllegalArgumentException("Can't find encryption key in key ring.");
		}
		catch (Throwable th) { throw rethrow(th); }
	}
	
	/**
	 * At call sites T is inferred as RuntimeException, so checked exceptions pass without being
	 * declared; the method never returns, and its return type only lets callers write throw
	 * rethrow(e) so the compiler sees the branch end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable; // rely on vacuous cast
    }
}
