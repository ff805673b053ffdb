package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Holds no logic; each action event is passed on with this desktop to its handler.
 */
final class ExitItemRelay implements ActionListener{
 
 private SafecallScsDesktop desktop;
 ExitItemRelay(SafecallScsDesktop desktopObj)
 {
   this.desktop = desktopObj;
 }
 
 @Override
 public final void actionPerformed(ActionEvent evt) {
  SafecallScsDesktop.exitItemActionPerformed(desktop, evt);
 }
}
