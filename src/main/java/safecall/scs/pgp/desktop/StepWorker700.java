package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs setupPhase3 off the event thread, bracketed by showBusy and hideBusy.
 */
final class StepWorker700 extends SwingWorker {

	private SafecallScsDesktop g;
	StepWorker700(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.setupPhase3();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
