package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs sendChat off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class ChatSendWorker extends SwingWorker {

	private SafecallScsDesktop g;
	ChatSendWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.sendChat();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
