import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class License {

    /** The in-app messaging state */
    private String message = null;

    /** The license state */
    private byte state = 0x30;  // '0' = unregistered, '1' = credits, '2' = time window

    /** Time-managed license window variables */
    private long     creditsRemaining;    // Remaining viewing credit
    private long     expiryTime;          // End of the license window.
    private long     windowStart;         // Start of the license window.

    /** Latest date/time value obtained from the remote server */
    private long serverDate;

    /** Cache location for state record */
    static final String STATE_STORE = "license";

    /**
      * Constructs a License object.
      * <p>
      * This loads the existing license state from persistant storage.
      */
    public License() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STATE_STORE, false);
            if (rs != null) {
                RecordEnumeration ren = rs.enumerateRecords(null, null, false);
                byte[] rb = ren.nextRecord();
                ByteArrayInputStream   bais = new ByteArrayInputStream(rb);
                DataInputStream  dis = new DataInputStream(bais);

                // Read the state, credits and license window
                state              = dis.readByte();
                creditsRemaining = dis.readLong();
                windowStart      = dis.readLong();
                expiryTime       = dis.readLong();
            }
        }
        catch (Exception e) {
            // Ignore load errors / first run
        }
        try {
          if (rs != null) {
            rs.closeRecordStore();
          }
        }
        catch (RecordStoreException rse) {
          // Ignore error
        }
    }

    /**
      * Return the current in-app messaging text.
      * <p>
      * After a check (or an attempt to save state) if there has been a failure your
      * code can use the message to inform the user.
      * If a request has been successful a message from the server (or null) will be available.
      *
      * @return The in-app messaging text
      */
    public String getMessage() {
        return this.message;
    }

    /**
      * Return the expiry datetime of the current license.
      *
      * @return The expiry time
      */
    public long getExpiryTime() {
        return expiryTime;
    }

    /** Check to see if a license is available for this use of the game.
      * <p>
      * Each use of the game should call this to enforce licensing.
      * Only one invocation for each use should be made,
      * otherwise licenses will be excessively decremented.
      *
      * @return 200 if a license is available and the state was saved,
      *             6 if saving the state failed,
      *             5 if no license is available
      */
    public int checkLicense() {
        int result = 5;
        long now = System.currentTimeMillis();
        message = null;
        switch (state) {
        case 0x32:
            if (now >=  windowStart && now < expiryTime) {
                result = saveRecord();
            }
            break;
        case 0x31:
            if (0 < creditsRemaining) {
                // Starting use #N of M
                creditsRemaining--;
                result = saveRecord();
            }
            break;
        default:
            // Unregistered - Nothing to do
        }
        return result;
    }

    /** This forces a state save.
     */
    public int saveState() {
      return saveRecord();
    }


    /** Start a request to the license server in a background thread.
      * <p>
      * This method returns immediately; the result of the request is stored in licenseResult.
      *
      * @param hostPage The URL for the license server.
      * @param requestType 0 for "getpriceadvice" requests,
      *             else any other value for license requests.
      */
    public void startCheck(final String hostPage, final int requestType)
    {
        new Thread()
        {
            public void run()
            {
                switch (requestType)
                {
                    case 0: licenseResult = requestPriceAdvice(hostPage); break;
                    default: licenseResult = requestLicense(hostPage);
                }
            }
        }.start();
    }

    int licenseResult;


    /**
      * Asks the license server how much the game costs.
      * <p>
      * This is a blocking call and does not retrieve a license.
      * The in-app messaging field (accessable via getMessage())
      * is updated.
      *
      * @param hostPage The URL for the license server.
      * @return the result of the request (see postRequest)
      */
    public int requestPriceAdvice(String hostPage) {

        StringBuffer data = new StringBuffer();
        // CONSOLIDATE WITH THOSE BELOW!
        int X = hostPage.indexOf('?');
        if (X > -1) {
            data.append(hostPage.substring(X+1));
            data.append('&');
            hostPage = hostPage.substring(0,X);
        }
        data.append("clientversion=");
        data.append(4);
        data.append("&clienttype=licensed");
        data.append("&getpriceadvice=true");
        StringBuffer result = new StringBuffer();
        return postRequest(hostPage + "/login", data.toString().getBytes(), result);
    }


    /**
      * Attempts to retrieve a license from the server.
      * <p>
      * A blocking call which stores the terms of the granted license
      * in the local database.
      * The in-app messaging field (accessable via getMessage())
      * is updated.
      *
      * @param hostPage The URL for the licens server.
      * @return 200 on success,
      *            6 if the license state could not be saved,
      *            590 if the response contained no key,
      *            otherwise the result of the request (see postRequest)
      */
    public int requestLicense(String hostPage) {
        StringBuffer data = new StringBuffer();
        // CONSOLIDATE WITH THOSE ABOVE!
        int X = hostPage.indexOf('?');
        if (X > -1) {
            data.append(hostPage.substring(X+1));
            data.append('&');
            hostPage = hostPage.substring(0,X);
        }
        data.append("clientversion=");
        data.append(4);
        data.append("&clienttype=licensed");
        StringBuffer result = new StringBuffer();
        int responseCode = -1;
        responseCode = postRequest(hostPage + "/login", data.toString().getBytes(), result);
        if (responseCode == 400) {
            // Try again in case of a transient network glitch
            responseCode = postRequest(hostPage + "/login", data.toString().getBytes(), result);
        }
        if (responseCode == 200) {
            // OK, parse the response
            String key = extractTag(result.toString(), "<key>", "</key>");
            if (null != key) {
                long expiry        = Long.parseLong(key.substring(34,44));
                long now = System.currentTimeMillis();
                if (0 == expiry) {
                    // We have purchased a fixed number of viewing credits - extract them from the key.
                    this.state = 0x31;
                    creditsRemaining += Long.parseLong(key.substring(45,55));
                }
                else {
                    // We have a windowed license - set the window.
                    long activation = Long.parseLong(key.substring(13,33));
                    if (activation > serverDate) {
                        activation -= serverDate;
                    }
                    if (now >= windowStart && now <= expiryTime) {
                        // Advance current license
                        expiryTime += activation;
                    }
                    else {
                        // Start new
                        expiryTime = now + activation;
                    }
                    windowStart = now;
                    this.state = 0x32;
                    creditsRemaining = 0;
                }
                responseCode = saveRecord();
            }
            else {
                responseCode = 590;
            }
        }
        result = null;
        return responseCode;
    }

    /**
      * Save the local database to persistant storage
     *
     * @return the result code
     */
    synchronized private int saveRecord() {
      int retval = 200;
      message = null;
      RecordStore rs = null;
      try {
          rs = RecordStore.openRecordStore(STATE_STORE, true );
          RecordEnumeration ren = rs.enumerateRecords(null, null, false);
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          DataOutputStream  dos = new DataOutputStream(bos);

          long now = System.currentTimeMillis();
          if (this.state == 0x32 && windowStart <= now) {
              // Move the window start up to now.
              windowStart = now;
          }

          dos.writeByte(state);
          dos.writeLong(creditsRemaining);
          dos.writeLong(windowStart);
          dos.writeLong(expiryTime);

          if (0==rs.getNumRecords())
              rs.addRecord(bos.toByteArray(), 0, bos.size());
          else
              rs.setRecord(ren.nextRecordId(), bos.toByteArray(), 0, bos.size());
      }
      catch (Exception e) {
          retval = 6;
          message = e.getMessage();
      }
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      }
      catch (RecordStoreException rse) {
        // Ignore error
      }
      return retval;
    }


    /** Common routine used to send a message to a http server, retreive the reply
     * and handle any exceptions.
     *
     * @param hostPage the URL which processes the request
     * @param data an array containing the HTTP POST data to be sent in the request.
     * @param text for populating with the content of the message from the server.
      * @return the HTTP status code, the value of the X-H3G-PROD-RESPONSE-CODE header
      *         if the status was 200, or 400 if the request failed
     */
   private int postRequest(String hostPage, byte[] data, StringBuffer text) {
        int   result = 590; //
        String valLang = System.getProperty("microedition.locale");
        if ((null == valLang) || (0 == valLang.length())) {
            valLang = "en-GB";
        }
        message = null;
        HttpConnection   c = null;
        InputStream      is = null;
        OutputStream     os = null;
        try {
            int ch;

            // Open an HTTP Connection object
                c = (HttpConnection)Connector.open(hostPage,Connector.READ_WRITE,true);
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
              c.setRequestProperty("Content-Language", valLang);
                c.setRequestProperty("Accept", "*/*");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setRequestProperty("Connection", "close");
                // Getting the output stream may flush the headers
                os = c.openOutputStream();
                os.write(data);
            os.flush();
               result = c.getResponseCode();
               serverDate = c.getDate();

               is = c.openInputStream();

            ch = -1;
            int len = (int)c.getLength();
            if (len > 0) {
                for (int i=0; i<len; i++) {
                    text.append((char)is.read());
                }
            }
            else {
                while((ch = is.read()) != -1)
                    text.append((char)ch);
            }

            if (text.toString() != null) {
            message = extractTag(text.toString(), "<message>", "</message>");
            }

            // On success the response code is taken from the header.
            if (result == 200) {
                result = c.getHeaderFieldInt("X-H3G-PROD-RESPONSE-CODE", result);
            }

        }
        catch (Exception e) {
            result = 400;
            if (e instanceof SecurityException) {
                message = "Please enable PAC-MAN's internet access permissions and try again.";
           }
        }
        finally
        {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
                if (c != null)
                    c.close();
            } catch ( Exception e ) {}
        }
        return result;
    }


    /** Extract a specific element from a XML section.
     * @param content containing the XML text
     * @param open identifying the start tag (case sensitive)
     * @param close identifying the end tag (case sensitive)
     *
     * @return the contents of the element
     */
    private String extractTag(String content, final String open, String close) {
        String retval = null;
        int start = content.indexOf(open);
        int finish = content.indexOf(close);
        if (start > -1 && finish > (start+open.length())) {
            retval = content.substring(start+open.length(), finish);
        }
        return retval;
    }

}
