package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes every action event unchanged to keypad9ActionPerformed on the desktop given at construction.
 */
final class Keypad9Listener implements ActionListener {
	
	/** The global SCS PGP desktop. */
	private SafecallScsDesktop g;

	/**
	 * Instantiates a new forward action listener.
	 *
	 * @param g global desktop
	 */
	Keypad9Listener(final SafecallScsDesktop g) {
		this.g = g;
	}
	
	@Override
	public final void actionPerformed(final ActionEvent event) {
		g.keypad9ActionPerformed(event);
	}
}
