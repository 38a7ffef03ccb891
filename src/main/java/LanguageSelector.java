/*
 * Shows a blocking list of languages and returns the two-letter code the user confirms,
 * remembering the choice in a one-byte record store. selectLanguage first loads or guesses the
 * stored index, builds parallel code and name arrays, then repaints every 50 ms until running goes
 * false. handleKey must be called from another thread, normally the canvas's key handler, because
 * selectLanguage does not return until FIRE arrives. paint draws from the same arrays, so it shows
 * only the black background once selectLanguage has cleared them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Allows the user to select between language options
public final class LanguageSelector
{
	// State
	byte[] languageRecord = new byte[1];
	int selected;
	String[] codes, names;
	private boolean running = false;

	// Load the saved language, or determine a suitable starting language from the device language
	private void detectLanguage( String languages )
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore( "LanguageSelect", true );
			try
			{
				// A missing record 1 makes getRecord throw, which sends the first run into locale
				// detection below.
				store.getRecord( 1, languageRecord, 0 );
			}
			catch ( RecordStoreException e )
			{
				int ix = 0;
				try
				{
					String currentLanguage = System.getProperty( "microedition.locale" );				
					if ( currentLanguage != null && languages != null )
					{
						currentLanguage = currentLanguage.substring( 0, 2 );
						// Codes sit three characters apart, for example "en,de,fr", and ix counts
						// entries; when several codes match, the last one wins.
						for ( int i = 0; i < languages.length(); i += 3, ix++ ) if ( currentLanguage.equals( languages.substring( i, i + 2 ) ) ) languageRecord[0] = (byte)ix;
					}
				}
				catch ( Exception se ) { /* Ignored */ }
				// The guess is stored even when detection fails, leaving index 0, so later runs
				// read the record instead of detecting again.
				store.addRecord( languageRecord, 0, languageRecord.length );
			}
		}
		catch ( Exception e ) { /* Ignored */ }

		try
		{
			if ( store != null ) store.closeRecordStore();
		}
		catch ( RecordStoreException e ) { /* Ignored */ }
	}

	// Save the "LanguageSelect" RMS record
	private void saveLanguage()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore( "LanguageSelect", true );
			try
			{
				// setRecord throws InvalidRecordIDException if record 1 does not exist yet, in
				// which case the record is added.
				store.setRecord( 1, languageRecord, 0, languageRecord.length );
			}
			catch ( InvalidRecordIDException e )
			{
				store.addRecord( languageRecord, 0, languageRecord.length );
			}
		}
		catch ( Exception e ) { /* Ignored */ }

		try
		{
			if ( store != null ) store.closeRecordStore();
		}
		catch ( RecordStoreException e ) { /* Ignored */ }
	}

	// Displays the language selection screen until the user makes a selection
	public final String selectLanguage( Canvas canvas, String languages )
	{
		// Auto-detect language
		detectLanguage( languages );
		
		// Validate parameter
		if ( languages == null || languages.length() == 0 ) return null;
		
		// Map the language codes to their display names
		String language;
		String languageKeyValues[] = new String[] { "en", "English", "de", "Deutsch", "es", "Español", "fr", "Français", "it", "Italiano", "nl", "Nederlands", "da", "Dansk", "zh", "中文", "ja", "日本語" };
		// The count rounds up to cover the last code, which has no separator: "en,de,fr" has
		// length 8, and (8 + 1) / 3 gives 3.
		codes = new String[( languages.length() + 1 ) / 3];
		names = new String[codes.length];
		for ( int i = 0; i < codes.length; i++ )
		{
			codes[i] = languages.substring( i * 3, 2 + i * 3 );
			int j;
			// The table alternates code and name, so j moves in steps of 2; a code not in the
			// table gets a null name.
			for ( j = 0; j < languageKeyValues.length && !languageKeyValues[j].equals( codes[i] ); j += 2 );
			names[i] = j < languageKeyValues.length ? languageKeyValues[j + 1] : null;
		}
		// A stored index outside the current list is ignored, so selected keeps its previous
		// value.
		if ( languageRecord[0] < names.length ) selected = languageRecord[0];

		// Display the screen and wait for user to make a selection
		running = true;
		// Blocks the calling thread; only a FIRE passed to handleKey ends the loop.
		while ( running )
		{
			canvas.repaint();
			canvas.serviceRepaints();
			try { Thread.sleep( 50 ); }
			catch ( Exception e ) {}
		}
		language = codes[selected];
		codes = null;
		names = null;
		return language;
	}
	
	// Allows a key-press to be handled
	public final void handleKey( int gameAction )
	{
		// Ignore if language selector is not running
		if ( !running ) return;

		switch ( gameAction )
		{
			// UP and DOWN wrap around, so the selection cycles through every code, including those
			// with no display name.
			case Canvas.UP:		selected = selected - 1 < 0 ? codes.length - 1 : selected - 1; break;
			
			case Canvas.DOWN:	selected = selected + 1 >= codes.length ? 0 : selected + 1; break;
			
			// The record is written only when the choice differs from the stored one.
			case Canvas.FIRE:	if ( languageRecord[0] != selected )
								{
									languageRecord[0] = (byte)selected;
									saveLanguage();
								}
								running = false; break;
		}
	}
	
	// Draws the language selection screen
    public final void paint( Graphics g, int width, int height )
    {
		// Draw background
		g.setColor( 0 );
		g.fillRect( 0, 0, width, height );
		if ( names != null )
		{
			Font font = Font.getDefaultFont();
			g.setFont( font );
    		// Each row is fontHeight + 10 tall and the block is centred vertically; with height
    		// 320, 3 names and fontHeight 20, top = (320 - 90) >> 1 = 115.
    		int fontHeight = font.getHeight(), top = ( height - names.length * ( fontHeight + 10 ) ) >> 1, nameWidth;
			for ( int i = 0; i < names.length; i++ )
				if ( names[i] == null ) top += fontHeight + 10;
				else
				{
					nameWidth = font.stringWidth( names[i] );
					if ( selected == i )
					{
						g.setColor( 0xFFFFFF );
						// The highlight is 5 px wider than the text on each side and spans the
						// whole row, with the text drawn in black on it.
						g.fillRoundRect( ( width - nameWidth - 10 ) >> 1, top, nameWidth + 10 + 1, fontHeight + 10, 5, 5 );
						g.setColor( 0 );
					}
					else g.setColor( 0xFFFFFF );
					top += 5;
					g.drawString( names[i], width >> 1, top, Graphics.HCENTER | Graphics.TOP );
					top += fontHeight + 5;
				}
		}
	}
}
