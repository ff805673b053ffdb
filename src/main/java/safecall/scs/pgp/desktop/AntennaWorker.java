package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs updateAntenna off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class AntennaWorker extends SwingWorker {

	private SafecallScsDesktop g;
	AntennaWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.updateAntenna();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
