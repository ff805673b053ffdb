package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs setupPhase4 off the event thread, bracketed by showBusy and hideBusy.
 */
final class StepWorker800 extends SwingWorker {

	private SafecallScsDesktop g;
	StepWorker800(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.setupPhase4();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
