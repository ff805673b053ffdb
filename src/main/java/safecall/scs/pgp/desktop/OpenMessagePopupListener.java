package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes every action event unchanged to openMessagePopupActionPerformed on the desktop given at construction.
 */
final class OpenMessagePopupListener implements ActionListener {
	
	/** The global SCS PGP desktop. */
	private SafecallScsDesktop g;

	/**
	 * Instantiates a new forward action listener.
	 *
	 * @param g global desktop
	 */
	OpenMessagePopupListener(final SafecallScsDesktop g) {
		this.g = g;
	}
	
	@Override
	public final void actionPerformed(final ActionEvent event) {
		g.openMessagePopupActionPerformed(event);
	}
}
