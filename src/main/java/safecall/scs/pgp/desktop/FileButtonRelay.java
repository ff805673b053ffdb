package safecall.scs.pgp.desktop;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Holds no logic; what the action does is decided entirely by the desktop's handler it calls.
 */
final class FileButtonRelay implements ActionListener
{
  private SafecallScsDesktop desktop; 
  
  /**
   * Class Constructor
   * @param desktopObj - SafecallScsDesktop Object
   */
  FileButtonRelay(SafecallScsDesktop desktopObj)
  {
    this.desktop = desktopObj;
  }

  @Override
  final public void actionPerformed(ActionEvent evt) {
    SafecallScsDesktop.fileButtonActionPerformed(desktop, evt); //the real action passed in
  } 
}
