package safecall.scs.pgp.desktop;

import com.cydelor.lib.ClientUtils;

import java.awt.Color;
import java.io.File;
import java.util.UUID;

import javax.swing.SwingWorker;

/**
 * Background worker used by SCS Desktop. It downloads the recipient's public key, hands it to the desktop
 * for processing, deletes the temporary files and re-enables the buttons.
 */
   final class KeyFetchWorker extends SwingWorker {

   private SafecallScsDesktop desktop;
   /**
    * constructor takes the desktop whose members are used by the worker.
    * @param desktopObj 
    */
   KeyFetchWorker(SafecallScsDesktop desktopObj)
   {
      this.desktop = desktopObj;
   }
   
   /**
    * Does the actual work by calling methods of the SafecallScsDesktop class.
    * @return null always
    */
   @Override
   final public Object doInBackground(){
     // get the recipient's public key from the server

     desktop.showBusy();
     // Temporary file handed to processKey; it is deleted afterwards even if processKey throws,
     // since that exception is caught.
     String tempFile=SafecallScsDesktop.tempFilePath;
    
     UUID recipient_uuid = SafecallScsDesktop.recipientUuid;
     // Download target is keyDirectory, separator, recipient UUID, ".key", e.g.
     // keys/123e4567-e89b-12d3-a456-426614174000.key.
     String to_file= SafecallScsDesktop.keyDirectory + SafecallScsDesktop.separator + recipient_uuid.toString() + ".key";
     
     // when TOR is in use it has to be running
     if (SafecallScsDesktop.useTor && 
            SafecallScsDesktop.isTorRunning(SafecallScsDesktop.torAddress)!=true) 
     {
       // Each early return ends the busy state before showing its message, and leaves the buttons
       // as they are.
       desktop.hideBusy();
       desktop.showAlert("TOR IS DOWN. START TOR AND THEN TRY AGAIN.");
       return (null);
     }

     String token = SafecallScsDesktop.accountId;
     String url_get_key = SafecallScsDesktop.keyServer + "/sys/getkey.jsp?id="+Long.toString(SafecallScsDesktop.recipientId);
   
     // The server is asked for the key by the numeric recipientId, while the local file is named
     // by the UUID.
     boolean success = ClientUtils.downloadFile(token, url_get_key, to_file);
         
     if (!success) 
     {
       desktop.hideBusy();
       desktop.showAlert("AN ERROR OCCURRED GETTING THE PUBLIC KEY OF THE RECIPIENT. TRY AGAIN.");
        return(null); 
     } 
     File inFile = new File(tempFile);
      try {
         desktop.processKey(recipient_uuid, to_file, inFile);
      } catch (Exception e) {
        desktop.showAlert("THE MESSAGE COULD NOT BE SENT: " + e.getMessage());
      }
     if (inFile.exists()) {
     // Delete the temporary file after processing.
        inFile.delete();
     }
     File inKEY = new File(to_file);
     if (inKEY.exists()) {
     // Delete the downloaded key file after processing.
        inKEY.delete();
     }
     // Buttons are re-enabled and recoloured only here, once the key has been processed and both
     // files removed.
     SafecallScsDesktop.setSending(false);
     // Switch on buttons again
     desktop.talkButton.setEnabled(true);
     desktop.chatButton.setEnabled(true);
     // Restore the button colours
     desktop.talkButton.setForeground(Color.BLACK);
     desktop.talkButton.setBackground(Color.GREEN);
     desktop.talkButton.setText("Talk");
     desktop.chatButton.setForeground(Color.BLACK);
     desktop.chatButton.setBackground(Color.YELLOW);
     // hideBusy comes last, after the files are deleted and the buttons restored.
     desktop.hideBusy();
     
     
   return(null) ;
  }
  
    @Override
   final public void done(){
  }
  
  
   
  
  
}
