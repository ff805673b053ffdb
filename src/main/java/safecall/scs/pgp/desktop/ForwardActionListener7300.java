package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes every action event unchanged to actionPerformed73 on the desktop given at construction.
 */
final class ForwardActionListener7300 implements ActionListener {
	
	/** The global SCS PGP desktop. */
	private SafecallScsDesktop g;

	/**
	 * Instantiates a new forward action listener.
	 *
	 * @param g global desktop
	 */
	ForwardActionListener7300(final SafecallScsDesktop g) {
		this.g = g;
	}
	
	@Override
	public final void actionPerformed(final ActionEvent event) {
		g.actionPerformed73(event);
	}
}
