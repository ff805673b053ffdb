/*
 * Gathers static client helpers: a Swing yes/no prompt, whole-file text read and write, stream
 * copying, and HTTP calls made with OkHttp. Each HTTP method builds its own client pinned to a
 * fixed set of SHA-256 public-key hashes for one host, sends the caller's token in a custom
 * request header, and turns failures into a plain return value (false or "") rather than an
 * exception. The two download methods stream the response body into the file at targetPath, while
 * postJson, postMultipart and fetchLines return the server's text. The static helpers share no
 * state, so they can be called in any order.
 */
package com.cydelor.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.swing.JOptionPane;

import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClientUtils {

    private String extraText  = "";
    private String extraText2 = "";
    private final char quote='"';
    
    private String javaExecutable="";
    private String osName="";
    private String fileSeparator="";
    private String lineSeparator="";
    
    /**
     * Caches platform properties: the first three letters of os.name in upper case (e.g. "Windows
     * 10" gives "WIN"), the file separator, the path of the java launcher under java.home, and the
     * line separator. substring(0,3) throws StringIndexOutOfBoundsException if os.name is shorter
     * than three characters.
     */
    public ClientUtils(){
        osName=System.getProperty("os.name").substring(0,3).toUpperCase();
        fileSeparator=System.getProperty("file.separator");
        javaExecutable=System.getProperty("java.home")+fileSeparator+"bin"+fileSeparator+"java";
        lineSeparator=System.getProperty("line.separator");
    }
    /**
     * Shows a modal Yes/No dialog with no parent frame and blocks the calling thread until it is
     * answered. The result is true only for Yes; No and closing the window (CLOSED_OPTION) both
     * give false.
     */
    public static boolean showConfirm(String text){
        
        boolean showConfirm = false;
        int n=JOptionPane.showConfirmDialog(null,text, "SafeCall Question?",JOptionPane.YES_NO_OPTION);
        if (n==JOptionPane.YES_OPTION){
            showConfirm=true;
        }
        
        return showConfirm;
        
        
    }
    
    /**
     * Copies in 4096-byte chunks until read returns -1, then closes both streams, so callers must
     * not use either stream afterwards. An IOException from read or write propagates to the
     * caller.
     */
    public static void copyStream(FileInputStream fileInput, FileOutputStream fileOutput) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = fileInput.read(buffer)) != -1) {
          fileOutput.write(buffer, 0, bytesRead);
        }
        fileOutput.close();
        fileInput.close();
      }
    
    /**
     * Replaces any existing file with content, written in the platform default charset. The
     * try-with-resources close flushes the buffer after return true is evaluated, so a failure
     * during that flush is also caught and the method returns false, as it does for a null content
     * or a missing directory.
     */
    public static boolean writeText(String filename,String content){
        
        try (BufferedWriter bufferedwriter = new BufferedWriter(new FileWriter(filename))) {
            bufferedwriter.write(content);
            return true;
        } catch (Exception exception) {
            return false;
        }
        
        
    }
    
    /**
     * Rebuilds the text with the platform line separator after every line, so "a\r\nb" read on
     * Linux becomes "a\nb\n", with a trailing separator added. Any read error returns whatever was
     * gathered so far, and a missing file gives "".
     */
    public static String readText(String filename){
        
        String content="";
        String line;
        System.getProperties();
        String lineSeparator=System.getProperty("line.separator");
        
        try (BufferedReader bufferedreader = new BufferedReader(new FileReader(filename))) {
            while ((line = bufferedreader.readLine()) != null) {
                content=content+line+lineSeparator;
            }
        } catch (Exception exception) {
            
        }
        
        return content;
        
    }
    
    
    
    /**
     * Saves the body to the file at targetPath. It returns true once a 200 or 201 body is fully written,
     * and false for any other status code or on a file error.
     */
    public static boolean downloadFile(String token,String url,String targetPath){
        
        OkHttpClient client;
        Response response = null;
        
        // The client accepts a TLS chain for the pinned host only if it contains one of these
        // public-key hashes; a mismatch makes execute throw, which leaves response null and ends
        // in false.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                //openssl x509 -pubkey -in ca.pem | openssl rsa -pubin -outform der | openssl dgst -sha256 -binary | openssl enc -base64
                .add("app.vendor.example", "sha256/FZ3miEcgOLexP+Tj3/UzO1kHVeUjFTh0yrOV1Hv4SmE=")
                .add("app.vendor.example", "sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
                .add("app.vendor.example","sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                .build();
        
        client = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .build();
        
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("torhamer",token)
                .addHeader("Accept", "text/*")
                .build();
        try {
            
            // Any IOException, a pin failure or timeout included, is swallowed here, so the null
            // check below is the only sign of it.
            response = client.newCall(request).execute();
        } catch(Exception e){
            
        }
        
        if(response != null && response.isSuccessful()){
            // isSuccessful accepts any 2xx, but only 200 and 201 are saved; a 204, for example,
            // takes the else branch and returns false.
            if((response.code()==200 )|| (response.code()==201)){
                InputStream is = null;
                OutputStream outFile = null;
                try {
                    is = response.body().byteStream();
                    byte[] buff = new byte[4096];
                    response.body().contentLength();
                    int len = 0;
                    File file =null;
                    try 
                    {
                        file = new File(targetPath);
                        // FileOutputStream creates or truncates targetPath; if that fails, false
                        // is returned before any of the body is read.
                        outFile = new FileOutputStream(file);
                    }
                    catch(Exception e)
                    {
                        return false;
                    }
                    
                    
                    // read returns -1 only at the end of the body, so the loop copies every byte
                    // in chunks of up to 4096.
                    while((len = is.read(buff)) != -1)
                    {
                        try 
                        {
                            outFile.write(buff, 0, len);
                        }
                        catch(Exception e)
                        {
                            return false;
                        }
                    }
                    
                    
                    try 
                    {
                        // Flushing and closing here lets a close failure return false; the finally
                        // block then closes the streams again, which has no further effect on an
                        // already closed FileOutputStream.
                        outFile.flush();
                        outFile.close();
                    }
                    catch(Exception e)
                    {
                        return false;
                    }
                    
                    
                } catch (Exception e) {
                    return false;
                } finally {
                    // The file and the response stream are closed on every exit from the block above.
                    if(outFile != null) 
                        try 
                        { 
                            outFile.close(); 
                        }catch(Exception e){
                            
                        };
                    if(is != null) 
                        try 
                        { 
                            is.close(); 
                        }catch(Exception e){
                            
                        };
                }
                
                // Reached only after the whole body has been written and the file closed without
                // error.
                return true;
            } else { 
                // Closing the response releases its connection, since the body was never read on
                // this path.
                response.close();
                return false;
            }
            
        } 
        if(response != null) response.close();
        return false;
        
        
    }
    
    /**
     * The body is parsed and re-serialized through JSONObject. A parse failure prints the stack
     * trace and gives "".
     */
    public static String postJson(String token,String url,String json){
        
        // With no charset in this media type, OkHttp 3's RequestBody.create encodes the String as
        // UTF-8 and adds charset=utf-8 to the content type.
        MediaType JSON = MediaType.parse("application/json");
        OkHttpClient client;
        Response response = null;
        
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                //openssl x509 -pubkey -in ca.pem | openssl rsa -pubin -outform der | openssl dgst -sha256 -binary | openssl enc -base64
                .add("app.vendor.example", "sha256/FZ3miEcgOLexP+Tj3/UzO1kHVeUjFTh0yrOV1Hv4SmE=")
                .add("app.vendor.example", "sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
                .add("app.vendor.example","sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                .build();
        
        client = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .build();
        
        
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json))
                .addHeader("torhamer",token)
                .addHeader("Accept", "application/json")
                .build();
        try {
            
            response = client.newCall(request).execute();
            
            
        } catch(Exception e){
            
        }
        
        // Any 2xx status is accepted here, unlike the 200/201 check in downloadFile.
        if(response != null && response.isSuccessful()){
            try {
                
                String jcontent=response.body().string();

                // Round-tripping through JSONObject means a body that is a JSON array or plain
                // text throws and ends in "". The re-serialized key order comes from JSONObject
                // and can differ from the server's text.
                JSONObject jobj=new JSONObject(jcontent);
                
                return jobj.toString();
                
            } catch(Exception e){
                e.printStackTrace();
            }
            
        }
        // Reached when no response came back, the status was not 2xx, or parsing failed.
        if(response != null) response.close();
        return "";
    }
    
    /**
     * Uploads the file at fileAppPath with form fields taken from params, and returns the raw
     * response body for any status code, or "" on a malformed params string or a failed call.
     */
    public static String postMultipart(String token,String url, String params, String fileAppPath)
    {
        MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream; charset=utf-8");
        OkHttpClient client = new OkHttpClient();

        // The file is not checked here; OkHttp reads it only while sending, so a missing file
        // throws inside execute and the method returns "".
        File file = new File(fileAppPath);

        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                //openssl x509 -pubkey -in ca.pem | openssl rsa -pubin -outform der | openssl dgst -sha256 -binary | openssl enc -base64
                .add("app.vendor.example", "sha256/FZ3miEcgOLexP+Tj3/UzO1kHVeUjFTh0yrOV1Hv4SmE=")
                .add("app.vendor.example", "sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
                .add("app.vendor.example","sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                .build();
        
        client = new OkHttpClient.Builder()
        .certificatePinner(certificatePinner)
        .build();
        
        // Field defaults: talk and chat are "0" and the others are "". A null params throws
        // NullPointerException at the equals check below, and "" skips parsing so that the
        // defaults are sent.
        JSONArray jarr=null;
        JSONObject jobj=null;
        String key="";
        String value="";

        String contactId="";
        String filename="";
        String fileType="";
        String talk="0";
        String chat="0";
        
        // parse params to strings
        if(!params.equals(""))
        {
            
            // A params string that is not a JSON array returns "" before any request is made.
            try
            {
                jarr=new JSONArray(params);
            }
            catch(Exception e)
            {
                return "";
            }
            
            // Each element should be an object with "key" and "value" strings; elements missing
            // either are skipped, unknown keys are ignored, and a repeated key keeps its last
            // value, e.g. chat "1" then chat "0" sends "0".
            for (int i = 0; i < jarr.length(); i++) 
            {
                try 
                {
                    jobj=jarr.getJSONObject(i);
                    key=jobj.getString("key");
                    value=jobj.getString("value");
                    if(key.equals("contactid"))
                    {
                        contactId=value;
                    }
                    
                    if(key.equals("file"))
                    {
                        fileType=value;
                    }
                    
                    if(key.equals("filename"))
                    {
                        filename=value;
                    }
                    
                    if(key.equals("talk"))
                    {
                        talk=value;
                    }
                    
                    if(key.equals("chat"))
                    {
                        chat=value;
                    }
                }
                catch(Exception e)
                {
                }
                    
            }
        }
        
        
        // The request uses headers(requestHeaders), which replaces the builder's whole header set,
        // so the token header is the only one set by hand.
        Headers.Builder builder = new Headers.Builder();
        builder.add("torhamer",token);
        Headers requestHeaders = builder.build();

        // The body is multipart/mixed; the file goes in a part named "bin" with filename "bin",
        // and every text field is sent even when it is empty.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.MIXED)
                .addFormDataPart("bin", "bin",RequestBody.create(MEDIA_TYPE, file))
                .addFormDataPart("contactid", contactId)
                .addFormDataPart("file", fileType)
                .addFormDataPart("chat", chat)
                .addFormDataPart("talk", talk)
                .addFormDataPart("filename", filename)
                .build();

        Request request = new Request.Builder()
                .headers(requestHeaders)
                .url(url)
                .post(requestBody)
                .build();

        String responseText="";
        try
        {
            // The status code is not checked, so an error page body is returned as if it were a
            // success.
            Response response = client.newCall(request).execute();
            responseText=response.body().string();
         
            return responseText;
        }
        catch(Exception e){
            
        }

        return "";
    }
    
    /**
     * Fetches the URL and, for a 200 or 201 status, returns the body's lines joined with no
     * separator, e.g. "a\nb\n" gives "ab"; any other outcome gives "".
     */
    public static String fetchLines(String token,String url){
        
        OkHttpClient client;
        Response response = null;
        
        String serverresponse="";
        
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                //openssl x509 -pubkey -in ca.pem | openssl rsa -pubin -outform der | openssl dgst -sha256 -binary | openssl enc -base64
                .add("app.vendor.example", "sha256/FZ3miEcgOLexP+Tj3/UzO1kHVeUjFTh0yrOV1Hv4SmE=")
                .add("app.vendor.example", "sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
                .add("app.vendor.example","sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                .build();
        
        client = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .build();
        
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("torhamer",token)
                .addHeader("Accept", "text/*")
                .build();
                
            try {
            response = client.newCall(request).execute();
        } catch(Exception e){
            
        }
        
        if(response != null && response.isSuccessful()){
            if((response.code()==200 )|| (response.code()==201)){
                InputStream is = null;
                String content="";
                BufferedReader bufferedreader;
                InputStreamReader inputstreamreader;
                try {
                    is = response.body().byteStream();
                    if(is!=null){
                        // The reader decodes with the platform default charset, not the charset
                        // the response declares.
                        inputstreamreader = new InputStreamReader(is);
                        bufferedreader = new BufferedReader(inputstreamreader);
                        String inputLine;
                        while (true) {
                            try {
                                // A read error ends the loop and keeps the text gathered so far
                                // rather than discarding it.
                                if ((inputLine = bufferedreader.readLine()) == null)
                                    break;
                            } catch (Exception exception) {
                                inputLine = null;
                                break;
                            }
                            content=content+inputLine;
                        }
                        
                        // Closing the reader chain closes is too; the finally block closes it once
                        // more, which has no further effect.
                        try { bufferedreader.close(); } catch (Exception a) {};
                        try { inputstreamreader.close(); } catch (Exception a) {};
                        try { is.close(); } catch (Exception a) {};
                    }
                    
                } catch (Exception e) {
                    // Any failure while opening the stream returns the text gathered up to that
                    // point.
                    return content;
                } finally {
                    if(is != null) 
                        try 
                        { 
                            is.close(); 
                        }catch(Exception e){
                            
                        };
                }
                
                return content;
            } else { 
                response.close();
                return "";
            }
            
        } 
        if(response != null) response.close();
        return "";
    }
    
    /**
     * Streams the body to targetPath in 32 KB chunks for any status code. Gives false when nothing
     * answers, or if opening or writing the file fails.
     */
    public static boolean downloadBinary(String token, String sourceUrl, String targetPath){
        
        OkHttpClient client;
        Response response = null;

        InputStream is = null;
        FileOutputStream outPutStream = null;
        
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                //openssl x509 -pubkey -in ca.pem | openssl rsa -pubin -outform der | openssl dgst -sha256 -binary | openssl enc -base64
                .add("app.vendor.example", "sha256/FZ3miEcgOLexP+Tj3/UzO1kHVeUjFTh0yrOV1Hv4SmE=")
                .add("app.vendor.example", "sha256/klO23nT2ehFDXCfx3eHTDRESMz3asj1muO+4aIdjiuY=")
                .add("app.vendor.example","sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                .build();
        
        client = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .build();
        
        Request request = new Request.Builder()
                .url(sourceUrl)
                .get()
                .addHeader("torhamer",token)
                .addHeader("Accept", "*/*")
                .build();
                
            try {
            response = client.newCall(request).execute();
        } catch(Exception e){
            

        }
        // Only a missing response fails here; a 404 or 500 body is written to targetPath just like
        // a successful one.
        if(response == null) return false;
        is = response.body().byteStream();
        if(is==null) return false;
        
        try {
            
            if(is!=null)
            {
                // Creates or truncates targetPath before the first chunk is read.
                outPutStream = new FileOutputStream(targetPath);
                byte[] binpart = new byte[32*1024];
                int binpartsize = is.read(binpart);
                while(binpartsize!=-1){
                    outPutStream.write(binpart, 0, binpartsize);
                    binpartsize=is.read(binpart);
                }
            }
            
        } catch(Exception e){
            // On a read or write error both streams are closed and false is returned, leaving
            // whatever was written in the file. When the file could not be opened, outPutStream is
            // still null and the resulting NullPointerException is caught by the inner catch.
            try { outPutStream.close(); } catch(Exception e2){};
            try { is.close(); } catch(Exception e2){};
            return false;
        } 
        
        // Flush and close failures are ignored, so they do not change the result.
        try { outPutStream.flush(); } catch(Exception e){};
        try { outPutStream.close(); } catch(Exception e){};
        try { is.close(); } catch(Exception e){};
        
        return true;
        
    }

        
}
