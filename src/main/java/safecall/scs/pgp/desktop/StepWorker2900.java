package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs setupPhaseAntenna off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class StepWorker2900 extends SwingWorker {

	private SafecallScsDesktop g;
	StepWorker2900(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.setupPhaseAntenna();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
