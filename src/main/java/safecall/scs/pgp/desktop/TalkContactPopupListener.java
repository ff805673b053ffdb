package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes every action event unchanged to talkContactPopupActionPerformed on the desktop given at construction.
 */
final class TalkContactPopupListener implements ActionListener {
	
	/** The global SCS PGP desktop. */
	private SafecallScsDesktop g;

	/**
	 * Instantiates a new forward action listener.
	 *
	 * @param g global desktop
	 */
	TalkContactPopupListener(final SafecallScsDesktop g) {
		this.g = g;
	}
	
	@Override
	public final void actionPerformed(final ActionEvent event) {
		g.talkContactPopupActionPerformed(event);
	}
}
