package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs setupPhase1 off the event thread, bracketed by showBusy and hideBusy.
 */
final class StepWorker500 extends SwingWorker {

	private SafecallScsDesktop g;
	StepWorker500(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.setupPhase1();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
