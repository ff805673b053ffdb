package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs startUp off the event thread, bracketed by showBusy and hideBusy.
 */
final class StartupWorker extends SwingWorker {

	private SafecallScsDesktop g;
	StartupWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.startUp();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
