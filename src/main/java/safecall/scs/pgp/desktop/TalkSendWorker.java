package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs sendTalk off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class TalkSendWorker extends SwingWorker {

	private SafecallScsDesktop g;
	TalkSendWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.sendTalk();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
