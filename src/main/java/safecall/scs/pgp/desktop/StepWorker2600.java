package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs setupPhase10 off the event thread, bracketed by showBusy and hideBusy.
 */
final class StepWorker2600 extends SwingWorker {

	private SafecallScsDesktop g;
	StepWorker2600(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.setupPhase10();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
