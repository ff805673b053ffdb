package safecall.scs.pgp.desktop;

import javax.swing.SwingWorker;

/**
 * Background worker that runs the desktop's clean-up step while the desktop is marked busy.
 */
   final class CleanupWorker extends SwingWorker {

   private SafecallScsDesktop desktop;
   /**
    * constructor takes the desktop whose members are used by the worker.
    * @param desktopObj 
    */
   CleanupWorker(SafecallScsDesktop desktopObj)
   {
      this.desktop = desktopObj;
   }
   
   /**
    * Does the actual work by calling methods of the SafecallScsDesktop class.
    * @return null always
    */
   @Override
   final public Object doInBackground() {
     desktop.showBusy();
     // cleanUp runs between showBusy and hideBusy, so the desktop stays marked busy for the whole
     // clean-up.
     desktop.cleanUp();
     desktop.hideBusy();
     return null;   
  }
  
    @Override
   final public void done(){
  }
   
  
}
