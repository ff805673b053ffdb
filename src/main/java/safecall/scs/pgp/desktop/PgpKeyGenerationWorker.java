package safecall.scs.pgp.desktop;

import com.cydelor.lib.ClientUtils;
import com.cydelor.lib.crypto.PgpCrypto;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.swing.SwingWorker;

import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

final class PgpKeyGenerationWorker extends SwingWorker {
	
	/** The global SCS PGP desktop. */
	private SafecallScsDesktop g;

	/**
	 * Instantiates a new PGP key generation worker.
	 *
	 * @param g the global SCS PGP desktop
	 */
	PgpKeyGenerationWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	/**
	 * Generate PGP keys.
	 *
	 * @return null
	 */
	private Void generateKeys() {
		
		// Check to see if Tor is enabled. If so, check to see if Tor is currently running.
		if ((SafecallScsDesktop.useTor) && (!SafecallScsDesktop.isTorRunning(SafecallScsDesktop.torAddress))) {
			g.showAlert("TOR IS DOWN. START TOR AND THEN TRY AGAIN.");
			// Returns before showBusy, so no busy indicator is left showing.
			return null;
		}
		
		g.showBusy();
		
		// Initialize needed private variables, files, etc.
		final File secretKeyFile = new File(SafecallScsDesktop.dataDir + SafecallScsDesktop.keyFilePrefix + "sec.asc");
		final File publicKeyFile = new File(SafecallScsDesktop.dataDir + SafecallScsDesktop.keyFilePrefix + "pub.asc");
		
		// Create a new key pair using the identity and passphrase
		new PgpCrypto().generateKeyPair(
				SafecallScsDesktop.keyIdentity,
				publicKeyFile.getAbsolutePath(),
				secretKeyFile.getAbsolutePath(),
				SafecallScsDesktop.passphrase);
			
		// Upload our pub key to the server.
		try {
			// On any upload failure (postMultipart gives "") both new key files are deleted, an alert
			// is shown and the program exits with status 1.
			if (new ClientUtils().postMultipart(
					SafecallScsDesktop.accountId,
					SafecallScsDesktop.keyServer + "/setkey", //$NON-NLS-1$
					"",
					publicKeyFile.getAbsolutePath()).isEmpty()) {
				throw new IOException("the public key was not uploaded");
			}
		} catch (final Exception e2) {
			if (secretKeyFile.exists()) {
				secretKeyFile.delete();
			}
			if (publicKeyFile.exists()) {
				publicKeyFile.delete();
			}
			g.showAlert("CAN NOT CONNECT TO INTERNET. CONNECT TO INTERNET AND TRY AGAIN. 12"); //$NON-NLS-1$
			System.exit(1);
		}
		
		// Now we need to set our private key from this file.
		try (InputStream keyIn = new FileInputStream(
				SafecallScsDesktop.dataDir + SafecallScsDesktop.keyFilePrefix + "sec.asc")) { //$NON-NLS-1$
			final PGPSecretKeyRingCollection keyRingCollection = new PGPSecretKeyRingCollection(
					PGPUtil.getDecoderStream(keyIn),
					new JcaKeyFingerprintCalculator());
			final Iterator keyRings = keyRingCollection.getKeyRings();
			// Only the first key ring is used; an empty file makes next() throw into the catch
			// below.
			final PGPSecretKeyRing keyRing = (PGPSecretKeyRing) keyRings.next();
			final PGPSecretKey secretKey = keyRing.getSecretKey();
			final JcePBESecretKeyDecryptorBuilder decryptorBuilder = new JcePBESecretKeyDecryptorBuilder();
			// The "BC" provider must already be registered, or building the decryptor or
			// extracting the key throws.
			decryptorBuilder.setProvider("BC"); //$NON-NLS-1$
			// Decrypts with the same passphrase the pair was generated with; a mismatch throws
			// into the catch.
			SafecallScsDesktop.privateKey = secretKey.extractPrivateKey(
					decryptorBuilder.build(SafecallScsDesktop.passphrase.toCharArray()));
		} catch (final Exception e1) {
			g.showMessage("ERROR IMPORTING PGP KEY: \n\n" + e1.getMessage()); //$NON-NLS-1$
			// Exits with status 1 if the freshly written secret key can't be read back.
			System.exit(1);
		}
		
		// Notify user that the work is done.
		Toolkit.getDefaultToolkit().beep();
		g.hideBusy();
		g.showMessage("PGP KEY GENERATION HAS FINISHED."); //$NON-NLS-1$
		return null;
	}
	
	@Override
	public final Object doInBackground() {
		// Runs off the event thread; done() is empty, so all user feedback comes from generateKeys
		// itself.
		return generateKeys();
	}

	@Override
	public final void done() {
	}
}
