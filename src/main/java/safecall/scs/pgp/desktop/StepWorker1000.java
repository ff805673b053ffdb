package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs setupPhase6 off the event thread, bracketed by showBusy and hideBusy.
 */
final class StepWorker1000 extends SwingWorker {

	private SafecallScsDesktop g;
	StepWorker1000(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.setupPhase6();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
