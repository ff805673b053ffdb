/*
 * Runnable that creates the desktop window and shows it when run.
 */
package safecall.scs.pgp.desktop;

final class DesktopLauncher implements Runnable {

	@Override
	public final void run() {
		new SafecallScsDesktop().setVisible(true);
	}
}
