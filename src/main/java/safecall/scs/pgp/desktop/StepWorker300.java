package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs setupPhase0 off the event thread, bracketed by showBusy and hideBusy.
 */
final class StepWorker300 extends SwingWorker {

	private SafecallScsDesktop g;
	StepWorker300(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.setupPhase0();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
