package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Holds no logic; each action event is passed on with this desktop to its handler.
 */
final class DesktopActionRelay3800 implements ActionListener{
 
 private SafecallScsDesktop desktop;
 DesktopActionRelay3800(SafecallScsDesktop desktopObj)
 {
   this.desktop = desktopObj;
 }
 
 @Override
 public final void actionPerformed(ActionEvent evt) {
  SafecallScsDesktop.access$3800(desktop, evt);
 }
}
