package safecall.scs.pgp.desktop;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** 
 * Forwards key presses to the SCS Desktop.
 */
final class KeyPressRelay extends KeyAdapter{

  private SafecallScsDesktop desktop;
  /**
   * constructor takes the desktop that receives the key events.
   * @param desktopObj 
   */
   KeyPressRelay(SafecallScsDesktop desktopObj)
{
  this.desktop = desktopObj;
}  
   /**
   * Passes the key event on to the desktop
   * @param evt - key event
   */
  @Override
  final public void keyPressed(KeyEvent evt){
    // Only keyPressed is overridden; key typed and key released events fall through to
    // KeyAdapter's empty defaults.
    SafecallScsDesktop.numberFieldKeyPressed(desktop, evt);
  }
}
