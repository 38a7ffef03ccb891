/*
 * Keeps the paid licence in the "license" record store, either as a count of remaining plays or as
 * a subscription window. The constructor restores the saved mode, counter, last-check time and
 * expiry, and check uses them to allow one game before saving them back through saveRecord. login
 * and loginAndSync post form data to the server's /login path through postRequest, which also
 * captures the server's Date header and any message element. loginAndSync turns the returned key
 * into extra plays or extra subscription time. checkInBackground runs either call on a new thread
 * and leaves its result in licenseStatus.
 */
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

// Handles the paid version's license: either a play counter or a subscription period
public final class LicenseChecker
{
	// State
	int licenseStatus;
	private String message = null;
	/**
	 * Besides the default '0' (no licence), the code uses '1' for a play counter and '2' for a
	 * subscription that ends at expiry.
	 */
	private byte mode = '0';
	/**
	 * serverDate comes from the Date header of the last response, and loginAndSync uses it to read
	 * the key's period.
	 */
	private long counter, lastCheck, expiry, serverDate;
	
	// Constructor: iff a license has already been purchased, restore its details
	public LicenseChecker()
	{
		RecordStore store = null;
		try
		{
			// Opening with create set to false throws when no licence has been saved, which leaves
			// the defaults: mode '0' and zero times.
			if ( ( store = RecordStore.openRecordStore( "license", false ) ) != null )
			{
				RecordEnumeration enumerator = store.enumerateRecords( null, null, false );
				// The record layout is one mode byte followed by three longs (counter, lastCheck,
				// expiry), 25 bytes in all, matching saveRecord.
				DataInputStream input = new DataInputStream( new ByteArrayInputStream( enumerator.nextRecord() ) );
				mode = input.readByte();
				counter = input.readLong();
				lastCheck = input.readLong();
				expiry = input.readLong();				
			}
		}
		catch ( Exception e ) { /* Ignored */ }
		
		try
		{			
			if ( store != null ) store.closeRecordStore();
		}
		catch ( RecordStoreException e ) { /* Ignored */ }
	}

	// Return an error message from the latest operation
	public final String getMessage()
	{
		return message;
	}

	// Return the expiry date in milliseconds
	public final long getExpiry()
	{
		return expiry;
	}

	// Use license to allow one game to be played & save results
	public final int check()
	{
        long now = System.currentTimeMillis();
		message = null;
		// Every refusal returns 5; an allowed game returns saveRecord's 200, or 6 if saving fails.
		switch ( mode )
		{
			// For a counter licence, a play is refused at zero, and otherwise one play is used up
			// and saved.
			case '1':	if ( counter <= 0 ) return 5;
						counter--;
						break;
			// A subscription is refused if the clock reads earlier than the last recorded check or
			// has reached expiry.
			case '2':	if ( now < lastCheck || now >= expiry ) return 5;
						break;
			default:	return 5;
		}
		return saveRecord();
	}

	// Save the current license state
	public final int save()
	{
		return saveRecord();
	}

	// Establish a connection with the server in a background thread
	public final void checkInBackground( final String server, final int type )
	{
		new Thread()
		{
			public final void run()
			{
				// The result goes to licenseStatus rather than being returned, so callers poll
				// that field.
				if ( type == 0 ) licenseStatus = login( server );
				else licenseStatus = loginAndSync( server );
			}
		}.start();
	}
	
	// Establish a connection with the server to activate
	public final int login( String server )
	{
		StringBuffer postData = new StringBuffer();
		int index = server.indexOf( '?' );
		if ( index > -1 )
		{
			postData.append( server.substring( index + 1 ) );
			postData.append( '&' );
			server = server.substring( 0, index );
		}
		postData.append( "clientversion=4&clienttype=licensed" );			
		postData.append( "&getpriceadvice=true" );
		
		int responseCode = 0;
		StringBuffer response = new StringBuffer();
		// Only the status code is returned; the response body is dropped, and any message element
		// is left in message.
		responseCode = postRequest( server + "/login", postData.toString().getBytes(), response );
		return responseCode;
	}

	// Establish a connection with the server to sync the counter
	public final int loginAndSync( String server )
	{
		StringBuffer postData = new StringBuffer();
		int index = server.indexOf( '?' );
		if ( index > -1 )
		{
			postData.append( server.substring( index + 1 ) );
			postData.append( '&' );
			server = server.substring( 0, index );
		}
		postData.append( "clientversion=4&clienttype=licensed" );			

		int responseCode = 0;
		StringBuffer response = new StringBuffer();
		// postRequest reports every exception as 400, so a failed connection is retried once.
		if ( ( responseCode = postRequest( server + "/login", postData.toString().getBytes(), response ) ) == 400 ) responseCode = postRequest( server + "/login", postData.toString().getBytes(), response );
		if ( responseCode == 200 )
		{
			String responseString = response.toString(), key;
			if ( ( key = extractBetween( responseString, "<key>", "</key>" ) ) != null )
			{
				// The key is read at fixed character positions: 13–33 give the period, 34–44 a
				// payment date, and 45–55 a play count.
				long paymentDate = Long.parseLong( key.substring( 34, 44 ) ), now = System.currentTimeMillis(), period;
				// A zero payment date means a counter licence, and the count is added to any plays
				// that remain.
				if ( paymentDate == 0 )	{ mode = '1'; counter += Long.parseLong( key.substring( 45, 55 ) ); }
				else
				{
					// A period larger than the server's date is taken as an absolute time, so the
					// server's date is subtracted; 1000 with serverDate 400 adds 600 ms.
					if ( ( period = Long.parseLong( key.substring( 13, 33 ) ) ) > serverDate ) period -= serverDate;
					// An expired window, or a clock set back, starts the new period from now;
					// otherwise the period is added to the current expiry.
					if ( now < lastCheck || now > expiry ) expiry = now + period;
					else expiry += period;
                    lastCheck = now;
					mode = '2'; counter = 0;
				}
				responseCode =  saveRecord();
			}
			else responseCode = 590;
		}
		return responseCode;
	}

	// Save the "license" RMS record
	private synchronized int saveRecord()
	{
		int responseCode = 200;
		RecordStore store = null;
		message = null;
		try
		{
			store = RecordStore.openRecordStore( "license", true );
			RecordEnumeration enumerator = store.enumerateRecords( null, null, false );
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream( bytes );
            long now = System.currentTimeMillis();
            // In subscription mode, lastCheck moves forward to the current time, which check later
            // compares against.
            if ( mode == '2' && lastCheck <= now ) lastCheck = now;
			output.writeByte( mode );
			output.writeLong( counter );
			output.writeLong( lastCheck );
			output.writeLong( expiry );
			// The first save adds the record, and later saves overwrite the first record the
			// enumeration returns.
			if ( store.getNumRecords() == 0 ) store.addRecord( bytes.toByteArray(), 0, bytes.size() );
			else store.setRecord( enumerator.nextRecordId(), bytes.toByteArray(), 0, bytes.size() );
		}
		catch ( Exception e ) { message = e.getMessage(); responseCode = 6; }		
		try
		{			
			if ( store != null ) store.closeRecordStore();
		}
		catch ( RecordStoreException e ) { /* Ignored */ }
		return responseCode;
	}

	// Post data to a server using HTTP and return its response
	private int postRequest( String server, byte[] data, StringBuffer response )
	{
		int responseCode = 0;

		// Determine the device language
		String language = System.getProperty( "microedition.locale" );
		// Without a device locale, "en-GB" is sent as Content-Language.
		if ( language == null || language.length() == 0 ) language = "en-GB";

		// Send the request
		message = null;
		HttpConnection connection = null;
		InputStream input = null;
        OutputStream output = null;
		try
		{
			connection = (HttpConnection)Connector.open( server, Connector.READ_WRITE, true );
			connection.setRequestMethod( HttpConnection.POST );
			connection.setRequestProperty( "User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0" );
			connection.setRequestProperty( "Content-Language", language );
			connection.setRequestProperty( "Accept", "*/*" );
			connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			connection.setRequestProperty( "Connection", "close" );
			output = connection.openOutputStream();
            output.write( data );
			output.flush();
			responseCode = connection.getResponseCode();
            serverDate = connection.getDate();
			input = connection.openInputStream();
			int contentLength;
			// With a known length, exactly that many bytes are read; otherwise reading continues
			// to end of stream, and each byte is appended as one char.
			if ( ( contentLength = (int)connection.getLength() ) > 0 )
                for ( int i = 0; i < contentLength; i++ ) response.append( (char)input.read() );                
            else
                for ( int ch; ( ch = input.read() ) != -1; ) response.append( (char)ch );
			if ( response.toString() != null ) message = extractBetween( response.toString(), "<message>", "</message>" );
			// On HTTP 200, a numeric X-H3G-PROD-RESPONSE-CODE header, if present, replaces the
			// code.
			if ( responseCode == 200 ) responseCode = connection.getHeaderFieldInt( "X-H3G-PROD-RESPONSE-CODE", responseCode );
		}
		catch ( Exception e )
		{
			responseCode = 400;
			if ( e instanceof SecurityException ) message = "Please enable PAC-MAN's internet access permissions and try again.";
		}
		finally
		{		
			try
			{
				if ( input != null ) input.close();
                if ( output != null ) output.close();
				if ( connection != null ) connection.close();
			}
			catch ( Exception e ) { /* Ignored */ }
		}
		return responseCode;
	}

	// Removes the XML and returns the desired details
	private static String extractBetween( String text, String start, String end )
	{
		String item = null;
		int startIndex, endIndex;
		// Returns the text between the first occurrence of each tag, or null when the start tag is
		// missing or nothing lies after it; "<m>hi</m>" gives "hi", and "<m></m>" gives null.
		if ( ( startIndex = text.indexOf( start ) ) > -1 && ( endIndex = text.indexOf( end ) ) > startIndex + start.length() ) item = text.substring( startIndex + start.length(), endIndex );
		return item;
	}
}
