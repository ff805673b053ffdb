package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Holds no logic; the action event and this desktop go straight to the desktop's handler.
 */
final class DesktopActionRelay5800 implements ActionListener
{
  private SafecallScsDesktop desktop; 
  
  /**
   * Class Constructor
   * @param desktopObj - SafecallScsDesktop Object
   */
  DesktopActionRelay5800(SafecallScsDesktop desktopObj)
  {
    this.desktop = desktopObj;
  }
  
  @Override
  final public void actionPerformed(ActionEvent evt) {
    SafecallScsDesktop.access$5800(desktop, evt);
  }
}
