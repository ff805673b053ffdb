package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Holds no logic; the action event and this desktop go straight to the desktop's handler.
 */
final class DeleteMessageButtonRelay implements ActionListener
{
  private SafecallScsDesktop desktop; 
  
  /**
   * Class Constructor
   * @param desktopObj - SafecallScsDesktop Object
   */
  DeleteMessageButtonRelay(SafecallScsDesktop desktopObj)
  {
    this.desktop = desktopObj;
  }
  
  @Override
  final public void actionPerformed(ActionEvent evt) {
    SafecallScsDesktop.deleteMessageButtonActionPerformed(desktop, evt);
  }
}
