package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Runs saveSettings off the event thread, bracketed by showBusy and hideBusy calls.
 */
final class SaveSettingsWorker extends SwingWorker {

	private SafecallScsDesktop g;
	SaveSettingsWorker(SafecallScsDesktop g) {
		super();
		this.g = g;
	}
	
	@Override
	public final Object doInBackground() {
		g.showBusy();
		g.saveSettings();
		g.hideBusy();
		return null;
	}

	@Override
	public final void done() {
	}
}
