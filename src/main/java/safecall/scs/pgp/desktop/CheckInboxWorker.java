package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs checkInbox off the event thread, bracketed by showBusy and hideBusy.
 */
final class CheckInboxWorker extends SwingWorker {

	private SafecallScsDesktop g;
	CheckInboxWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.checkInbox();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
