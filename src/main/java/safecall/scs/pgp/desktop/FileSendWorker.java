package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs sendFile off the event thread, bracketed by showBusy and hideBusy.
 */
final class FileSendWorker extends SwingWorker {

	private SafecallScsDesktop g;
	FileSendWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.sendFile();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
