package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs setupPhase5 off the event thread, bracketed by showBusy and hideBusy.
 */
final class StepWorker900 extends SwingWorker {

	private SafecallScsDesktop g;
	StepWorker900(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.setupPhase5();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
