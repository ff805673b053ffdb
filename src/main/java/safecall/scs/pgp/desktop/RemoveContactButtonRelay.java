package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Holds no logic; what the action does is decided entirely by the desktop's handler it calls.
 */
final class RemoveContactButtonRelay implements ActionListener
{
  private SafecallScsDesktop desktop; 
  
  /**
   * Class Constructor
   * @param desktopObj - SafecallScsDesktop Object
   */
  RemoveContactButtonRelay(SafecallScsDesktop desktopObj)
  {
    this.desktop = desktopObj;
  }
  
  @Override
  final public void actionPerformed(ActionEvent evt) {
    SafecallScsDesktop.removeContactButtonActionPerformed(desktop, evt); //the real action passed in
  }
}
