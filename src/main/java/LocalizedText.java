/*
 * Loads the game's on-screen strings for one locale from a properties-style resource into public
 * fields, then reflows the help pages to a screen width. The constructor parses the locale code, a
 * local table class reads "/local.txt" keeping only entries whose key suffix fits that locale, and
 * lookups fall back from language_country to language to the bare key. Multi-line help values are
 * split into line arrays and a credits page is built from the about text. wrapText is called after
 * construction and rewrites helpTexts in place, breaking at spaces or at any character according
 * to wrapMode.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class LocalizedText {
	
	protected int wrapMode;	// 0: wrap at spaces, otherwise wrap at any character
	
	protected String language;
	protected String country;
	
	public final String getLanguage() {
		return language;
	}
	
	/**
	 * Only the argument is lowercased, so "ZH" matches a stored "zh"; the stored language is
	 * lowercased only when the code contained a '-'.
	 */
	public final boolean isLanguage(String language) {
		return this.language.equals(language.toLowerCase());
	}
	
			

	public String pressCenter;
	public String soundOnOff;
	public String loading;
	public String softkeyPause;
	public String softkeyResume;
	public String softkeyBack;
	public String softkeyEnd;
	public String softkeyTitle;
	public String newRecord;
	public String about;
	public String version;
	public String softkeyMenu;
	public String menuHeading; 
	public String helpAim;
	public String helpHowTo;
	public String helpOperation;
	public String helpKnack;
	
	public String blank;
	public String menuStart;
	public String menuQuit;
	public String returnConfirmHeading1;
	public String returnConfirmHeading2;
	public String pauseHeading1;
	public String continueGame;
	public String menuItem;
	public String yes;
	public String no;
	
	/**
	 * Rows 0 to 3 hold HelpText0 to HelpText3 as lines and row 4 the credits; a line may begin
	 * with "%C%" (centred) and "%I%" (indent) markers that wrapText consumes.
	 */
	public String[][] helpTexts = new String[5][];
	
    /**
     * Counts the '\n' characters to size the array, then cuts between them, so "a\nb\n" gives
     * {"a", "b", ""}.
     */
    private static String[] splitLines(String multiLine) {
    	if(multiLine == null) return null;
    	int newLine = -1, count = 1;
    	while((newLine = multiLine.indexOf('\n', newLine+1)) != -1) {
    		count++;
    	}
    	String[] lines = new String[count];
    	int start = 0;
    	for(int i=0; i<count-1; i++) {
    		int prev = start;
    		start = multiLine.indexOf('\n', start);
    		lines[i] = multiLine.substring(prev, start);
    		start++;
    	}
    	lines[count-1] = multiLine.substring(start);
    	
    	return lines;
	}
	
	/**
	 * "en-US" gives language "en" and country "US"; "zh-Hant-TW" gives "zh" and "TW", dropping the
	 * middle part; "ja" leaves country null.
	 */
	public LocalizedText(String langCode) {
		if(langCode != null) {
			int delimiter;
			if((delimiter = langCode.indexOf('-')) != -1) {
				language = langCode.substring(0, delimiter).toLowerCase();
				String rest = langCode.substring(delimiter+1); 
				if((delimiter = rest.indexOf('-')) == -1) {
					country = rest;
				} else {
					country = rest.substring(delimiter+1);
				}
			} else {
				language = langCode;
			}
		}
			
		final LocalizedText lt = this;
		// Lives only for the constructor: its initializer opens the resource and sets the outer
		// wrapMode, load fills the table, and lookup reads it.
		class TextTable {
			InputStream inputStream = null;
			Reader reader = null;
			
			Hashtable table = null;
			
			{
				try {
					inputStream = this.getClass().getResourceAsStream("/local.txt");
					reader = new InputStreamReader(inputStream, "ISO8859_1");
					
					if(lt.isLanguage("zh") || lt.isLanguage("ja")) { // no spaces between words: wrap per character
						wrapMode = 2;
					} else {
						wrapMode = 0;
					} 

				} catch (Exception e) {
				}
			}
			
			/**
			 * With language "ja" and country "JP", "Loading" tries "Loading_ja_JP", then
			 * "Loading_ja", then "Loading"; load stores suffixed keys unchanged, which is why the
			 * suffix is re-added here.
			 */
			public final String lookup(String key){
				Object ret = null;
				if((ret = table.get(key+"_"+lt.language+"_"+lt.country)) != null){
					return (String)ret;
				} else if((ret = table.get(key+"_"+lt.language)) != null){
					return (String)ret;
				} else {
					return (String)table.get(key);
				}
			}
			
			/**
			 * Reads one character at a time, building the current logical line in inLine and
			 * tracking the first '=' and the last non-blank character.
			 */
			public final void load() {
				table = new Hashtable(17);
				try {
					int c;
					StringBuffer inLine = new StringBuffer();
					int end = -1, // index of the first '='
						lastChar = -1; // index of the last non-blank char
					do {
						if((c = reader.read()) != -1 && c != '\n') {
							switch(c) {
							case ' ': case '\t': case '\r':
								// blanks are skipped at the start, right after '=' and at the start of a continued line
								if(inLine.length() > 0 && lastChar > end) {
									if(inLine.charAt(lastChar) != '\n') {
										inLine.append((char)c);
									}
								}
								// Blanks never move lastChar, so trailing blanks are cut off when
								// the line is truncated to lastChar+1.
								continue;
							case '!': case '#':
								// Inside a line these characters are literal; only at the start of
								// a line or of a continued line do they begin a comment.
								if(inLine.length() != 0 && inLine.charAt(lastChar) != '\n') {
									lastChar = inLine.length();
									inLine.append((char)c);
									continue;
								}
								// 1st of line is comment
								while((c = reader.read()) != -1 && c != '\n'); // read to end of line
								continue;
							case '=':
								if(end == -1) {
									// Only the first '=' splits key from value, so "A=b=c" stores
									// "b=c" under "A".
									end = inLine.length();
								}
								break;
							default:
								break;
							}
							lastChar = inLine.length();
							inLine.append((char)c);
						} else if(lastChar >= 0 && end >= 0 && inLine.charAt(lastChar) == '\\') {
							// a trailing backslash continues the value on the next line
							inLine.setCharAt(lastChar, '\n');
							inLine.setLength(lastChar+1);
						} else if(end == -1) {
							// A line with no '=' is discarded.
							lastChar = -1;
							inLine.setLength(0);
						} else {
							inLine.setLength(lastChar+1);
							String line = inLine.toString();
							String currentKey = line.substring(0, end).trim();
							
							// a key suffix selects the language (and country) the entry applies to
							int keySelectorIndex;
							// With language "en" and country "US", "Title_en_US" and "Title_en"
							// are kept, "Title_fr" is dropped, and "Title" with no '_' is always
							// kept.
							if((keySelectorIndex = currentKey.indexOf('_')) != -1) {
								String keySelect = currentKey.substring(keySelectorIndex+1);
								if(keySelect.indexOf('_') != -1 &&
									(lt.country == null ||
									!keySelect.equals(lt.language+"_"+lt.country))) {
									lastChar = end = -1;
									inLine.setLength(0);
									continue;
								}
								if(keySelect.indexOf('_') == -1 && !keySelect.equals(lt.language)) {
									lastChar = end = -1;
									inLine.setLength(0);
									continue;
								}
							}
							
							// The value keeps its inner blanks and the '\n' left by continuations,
							// which splitLines later turns into separate lines.
							table.put(currentKey, line.substring(end+1));
							end = lastChar = -1;
							inLine.setLength(0);
						}
					} while(c != -1);
					this.inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		// load must run before lookup, since the table is created there.
		TextTable local = new TextTable();
		local.load();

		pressCenter					= local.lookup("PressCenter");
		soundOnOff					= local.lookup("SoundOnOff");
		local.lookup("RotateScreen");
		loading						= local.lookup("Loading");
		softkeyPause				= local.lookup("SoftkeyPause");
		local.lookup("SoftkeyHelp");
		softkeyResume				= local.lookup("SoftkeyResume");
		softkeyBack					= local.lookup("SoftkeyBack");
		softkeyEnd					= local.lookup("SoftkeyEnd");
		softkeyTitle				= local.lookup("SoftkeyTitle");
		local.lookup("StrHiScore");
		newRecord					= local.lookup("StrNewRecord");
		about						= local.lookup("StrAbout");
		version						= local.lookup("StrVersion");
		softkeyMenu					= local.lookup("SoftkeyMenu");
		menuHeading					= local.lookup("StrMenuHeading");
		helpAim						= local.lookup("StrMenuItemHelpAim");
		helpHowTo					= local.lookup("StrMenuItemHelpHowTo");
		helpOperation				= local.lookup("StrMenuItemHelpOperation");
		helpKnack					= local.lookup("StrMenuItemHelpKnack");
		
		blank						= "";
		menuStart					= local.lookup("StrMenuItemStart");
		menuQuit					= local.lookup("StrMenuItemQuit");
		local.lookup("StrMenuItemReturnToTitle");
		returnConfirmHeading1		= local.lookup("StrTitleReturnConfirmScreenHeading1");
		returnConfirmHeading2		= local.lookup("StrTitleReturnConfirmScreenHeading2");
		pauseHeading1				= local.lookup("StrPauseScreenHeading1");
		continueGame				= local.lookup("StrMenuItemContinueGame");
		menuItem					= local.lookup("StrMenuItemMenu");
		yes							= local.lookup("StrMenuItemYes");
		no							= local.lookup("StrMenuItemNo");
							
		// Row 4 is skipped here because it is filled with the credits below.
		for(int i=0; i<helpTexts.length-1; i++) {
			helpTexts[i] = splitLines(local
					.lookup("HelpText"+i));
		}
		helpTexts[4] = new String[10]; // 4 is credits
		
		String[] credits = helpTexts[4];
		// Indices 0 to 4 and 6 get a single space and index 5 the centred about text.
		for(int i=0; i<credits.length-5; i++) { // size-5 has 題名
			credits[i] = " ";
		}
		credits[credits.length-4] = " ";
		credits[credits.length-5] = "%C%" + about;
	}
	
	/**
	 * Each line is broken into pieces no wider than the screen minus 4 pixels, then the row's
	 * array is replaced with the pieces.
	 */
	public final void wrapText(Font font, int screenWidth) {
		int width = screenWidth - 4;
		for(int i=0; i<helpTexts.length; i++) {
			Vector helpText = new Vector(0, 1);
			for(int j=0; j<helpTexts[i].length; j++) {
				String text;
				// The centre marker is stripped before measuring and put back on every piece of
				// the line.
				if(helpTexts[i][j].indexOf("%C%") != 0) {
		    		text = helpTexts[i][j];
		    	} else {
		    		text = helpTexts[i][j].substring((("%C%").length()));
		    	}
				text = text.trim();
				boolean lineEnd = false;
				String leftSpace = "";
				// Each leading "%I%" adds one space of indent, and the same indent is repeated on
				// every continuation piece.
				while(text.indexOf("%I%") == 0) {
					text = text.substring((("%I%")).length());
					leftSpace += " ";
				}
				text = leftSpace + text;
				
				while(!lineEnd) {
					int last =-1;
					if(wrapMode == 0) {
						if(font.stringWidth(text) > width && 
								text.indexOf(" ", 0) != -1) { // this line contains a space
							// Walks the spaces left to right; last ends as the index of the last
							// space whose prefix still fits, and e.g. "aa bb cc" with room for
							// five characters breaks at index 5, giving "aa bb".
							int space = 0;
							boolean cont = true;
							while(cont) {
								last = space-1;
								space = text.indexOf(" ", space);
								if(space == -1 || font.stringWidth(text.substring(0, space)) > width){
									cont = false;
									// When no break fits, the line is cut at the first space past
									// the first word even if that piece is too wide; if there is
									// none, last stays -1 and the line is kept whole.
									if(last < leftSpace.length()) { // no space after the indent: split after the first word
										last = space;
									}
								} else space++;
							}
						}
					} else {
						// Grows the prefix one character at a time; last becomes the longest
						// length that still fits.
						if(font.stringWidth(text) > width) {
							int length = 0;
							boolean cont = true;
							while(cont) {
								length++;
								if(length > text.length() || font.stringWidth(text.substring(0, length)) > width){
									last = length > text.length() ? -1 : length-1;
									cont = false;
								}
							}
						}
					}
					if(last == -1) {
						lineEnd = true;
						helpText.addElement((helpTexts[i][j].indexOf("%C%") != 0 ?"" : "%C%") + text);
					} else {
						helpText.addElement((helpTexts[i][j].indexOf("%C%") != 0 ?"" : "%C%") + text.substring(0, last));
	    				if(wrapMode == 0) {
	    					// The space at the break is dropped so the next piece does not start
	    					// with it.
	    					text = leftSpace + text.substring(last+1);
	    				} else {
	    					text = leftSpace + text.substring(last);
	    				}
					}
				}
			}
			// Vector contents are copied into a new array that replaces the row.
			helpTexts[i] = new String[helpText.size()];
			for(int j=0; j<helpText.size(); j++) {
				helpTexts[i][j] = (String)helpText.elementAt(j);
			}
			// Lets the replaced row and the Vector be collected before the next row is built.
			System.gc();
		}
		return;
	}
}
