/*
 * Runs a full-screen launcher menu on its own thread. run() first loads a bundled image set and a
 * bitmap font, picks a language and reads its strings from section files. It then builds one menu
 * entry per MIDlet the wrapper reports, plus a last entry that opens portalURL, and ticks
 * handleMenu until state reaches ST_EXIT, then calls notifyDestroyed. keyPressed runs on the event
 * thread and shares state, selected and scrollingPosition with that loop. Static fields hold the
 * language tables and the demo and portal settings read from lang.txt, and executionException
 * swaps the scrolling name for error text.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.BitmapFont;
import app.game.SectionFile;
import wrapper.WrapperMIDlet;

/**
 * The Runnable side drives the state machine and the Canvas side only draws it, so run must be
 * started on a separate thread after the canvas is shown, as MainMIDlet does.
 */
public class Menu extends Canvas implements Runnable {
	//Softkey definition 
	final int SOFTKEY_LEFT = -6;
	final int SOFTKEY_RIGHT = -7;

	private Image splash;
	private Image icon;

    /**
     * Created empty and loaded in the ST_LOAD step of run; paintLoading draws nothing, so the font
     * is never used before it is loaded.
     */
    private BitmapFont font = new BitmapFont(null);

	private int selected;
	private String[] names;

	private int type;
    private Throwable error;

	/**
	 * Starts at 0, which is ST_LOAD, because int fields default to zero.
	 */
	private int state;
    private static final int ST_LOAD = 0;
    private static final int ST_SPLASH = 1;
    private static final int ST_MENU = 2;
    private static final int ST_EXIT = 100;

    private static final int COL_WHITE = 0xFFFFFF;
	private static final int COL_BLACK = 0x000000;

    private static final int SOFTKEY_HPAD = 3;
    private static final int SOFTKEY_VPAD = 3;

    /**
     * Set from the font height plus SOFTKEY_VPAD above and below, e.g. a 10 px font gives 16.
     */
    private int softkeyHeight;

	private String lsk;
	private String rsk;
	
	/**
	 * Captured once at the start of run; paintMenu positions everything from these, while
	 * paintSplash asks for the size on every call.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	private static final int SPLASH_DELAY = 3000;

    /**
     * Pixel offset of the scrolling name, advanced 4 px per tick by handleMenu.
     */
    private int scrollingPosition = 0;

    /**
     * Text and images drawn with these anchors hang from their bottom-left or bottom-right corner.
     */
    private static final int LB = Graphics.LEFT | Graphics.BOTTOM;
    private static final int RB = Graphics.RIGHT | Graphics.BOTTOM;

    /**
     * Indices into images; load reads the entries of menu.bin in order, so each index equals its
     * entry's position in the bundle.
     */
    static final int IMAGE_LOGO         = 0;    
    static final int IMAGE_DEMO_LOGO    = 1;    
    static final int IMAGE_BG              = 2;
    static final int IMAGE_ARROW_LEFT  = 3;
    static final int IMAGE_ARROW_RIGHT = 4;
    static final int IMAGE_BOX_LEFT 	= 5;
    static final int IMAGE_BOX_MID  	= 6;
    static final int IMAGE_BOX_RIGHT   = 7;
    //
    static final int MAX_IMAGE = 8 ;
        
    /**
     * Stays null until load runs; paintMenu dereferences it, but that only happens in ST_MENU,
     * which is set after load.
     */
    private Image[] images = null;

    public static String demoURL;
    
	public Menu() {
		super();
		// Full-screen mode gives getWidth and getHeight the whole screen, so paintSoftkeys draws
		// the softkey labels itself.
		setFullScreenMode(true);
	}

	/**
	 * Keys are ignored outside ST_MENU. Indexes below the last go to executeMIDlet, matching the
	 * wrapper because run filled names[i] from getName(i).
	 */
	public void keyPressed(int keyCode) {
	    switch(state) {
	        case ST_MENU:
	            if(isAction(keyCode)) {
					// With three MIDlets names has 4 entries, so selected 3 is the appended portal
					// entry.
					if(names.length-1 == selected) {
						startBrowser(portalURL);
					} else {
		                WrapperMIDlet.getInstance().executeMIDlet(selected);
					}
	            } else if(isLeft(keyCode)) {
	                // Selection wraps around at both ends; resetting scrollingPosition restarts
	                // the scrolling name for the new entry.
	                // One assignment: the menu thread reads names[selected] at any moment, so
	                // selected never holds an index outside the array.
	                selected = (selected > 0 ? selected : names.length) - 1;
	                scrollingPosition = 0;
	            } else if(isRight(keyCode)) {
	                // E.g. length 4 and selected 3 gives (3+1) % 4 = 0.
	                selected = (selected + 1) % names.length;
	                scrollingPosition = 0;
	            }

				// Checked after and apart from the navigation chain; ST_EXIT makes run leave its
				// loop and call notifyDestroyed.
				if(keyCode == KEY_NUM0 || keyCode == SOFTKEY_RIGHT) {
					changeState(ST_EXIT);
				}

	            repaint();
	            break;

	        default:
	    }
	}

	/**
	 * Numeric keys and softkeys are tested first; otherwise the game-action mapping decides. isUp,
	 * isDown, isLeft and isRight follow the same pattern.
	 */
	private boolean isAction(int keyCode) {
		if(keyCode == KEY_NUM5 || keyCode == SOFTKEY_LEFT) return true;
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key, so
			// such a code counts as no match.
			return getGameAction(keyCode) == FIRE;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isUp(int keyCode) {
		if(keyCode == KEY_NUM2) return true;
		try {
			return getGameAction(keyCode) == UP;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isDown(int keyCode) {
		if(keyCode == KEY_NUM8) return true;
		try {
			return getGameAction(keyCode) == DOWN;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isLeft(int keyCode) {
		if(keyCode == KEY_NUM4) return true;
		try {
			return getGameAction(keyCode) == LEFT;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isRight(int keyCode) {
		if(keyCode == KEY_NUM6) return true;
		try {
			return getGameAction(keyCode) == RIGHT;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Called from MainMIDlet after it shows this canvas again. error is private and set only here,
	 * so from then on paintMenu shows the diagnostic view; serviceRepaints waits until that paint
	 * has run.
	 */
	protected void executionException(int type, Throwable t) {
		this.type = type;
		this.error = t;
		repaint();
		serviceRepaints();
	}

	public void run() {
		screenWidth = getWidth();
	    screenHeight = getHeight();
	
		while(state != ST_EXIT) {
			switch(state) {
	            case ST_LOAD:
	        	// Images come first because paintMenu needs them once ST_MENU is set.
	        	load();           
				font.load("/font.png", "/font.xft");
				
                softkeyHeight = font.getHeight() + SOFTKEY_VPAD * 2;
				isLanguagesSelector = false;
		        isMultiLanguages = false;
		
		        // When several languages exist and none is chosen yet, isInitializedLanguages
		        // picks one from the locale and returns false. lang_sel is then held at 1 or more,
		        // since loadStrings indexes lang_code[lang_sel - 1].
		        if ( !isInitializedLanguages() ) {
					isLanguagesSelector = true;
		            if ( lang_sel == 0 )
		                lang_sel = 1;
		            loadStrings();
		        } else
		            loadStrings();
		
				WrapperMIDlet wrapper = WrapperMIDlet.getInstance();
				int count = wrapper.getMIDletCount();
				// One slot per MIDlet plus the portal entry; with no MIDlets reported there are
				// three placeholders, e.g. "Test MIDlet 0" to "Test MIDlet 2", then the portal
				// entry.
				names = new String[(count > 0 ? count : 3)+1];
				for(int i = 0; i < names.length - 1; i++) {
					names[i] = count > 0 ? wrapper.getName(i) : "Test MIDlet " + i;
	            }
			    // Read from the strings loaded just above, so loadStrings must run before this
			    // line.
			    names[names.length-1] = texts[TEXT_MENU][TEXT_MENU_MORE_GAMES];
		
	             // Both branches enter ST_MENU, which also sets the softkey labels.
	             if ( 1 < lang_num)
	                isMultiLanguages = true;
		        if ( 1 < lang_num && isLanguagesSelector )
					changeState(ST_MENU);
	            else
	              changeState(ST_MENU);		
				break;

	            // Waits SPLASH_DELAY milliseconds before moving on to the menu.
	            case ST_SPLASH:
				try {
					Thread.sleep(SPLASH_DELAY);
				} catch(InterruptedException ie) {}
				changeState(ST_MENU);
				break;
	   		
	            case ST_MENU:
				// Each pass is one animation tick, and handleMenu sleeps 100 ms, so the loop runs
				// about ten times a second.
				handleMenu();
				break;
			}
		}

		WrapperMIDlet.getInstance().notifyDestroyed();
	}
	
	/**
	 * state is set before the repaint so paint sees the new state. Entering ST_MENU labels the
	 * softkeys with entries 0 and 2 of the softkey section; serviceRepaints blocks until the paint
	 * is done.
	 */
	private void changeState(int newState) {
		state = newState;
		switch(state) {
	        case ST_MENU:
	            setSoftkeys(texts[TEXT_SOFTKEY][SOFTKEY_OK], texts[TEXT_SOFTKEY][SOFTKEY_EXIT]);
	            break;
	        default:
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * A null or empty label is stored as null, which paintSoftkeys treats as no softkey.
	 */
	private void setSoftkeys(String lsk, String rsk) {
		if(lsk == null || lsk.length() <= 0) {
			this.lsk = null;
		} else {
			this.lsk = lsk;
		}
		if(rsk == null || rsk.length() <= 0) {
			this.rsk = null;
		} else {
			this.rsk = rsk;
		}
	}

	protected void paint(Graphics g) {
	    // ST_EXIT has no case, so nothing is drawn while the thread winds down.
	    switch(state) {
	        case ST_LOAD:
	            paintLoading(g);
	            break;

	        case ST_SPLASH:
	            paintSplash(g);
	            break;

	        case ST_MENU:
	            paintMenu(g);
	            break;
	    }
	}

	private void paintLoading(Graphics g) {
	}
	
	private void paintSplash(Graphics g) {
		g.setColor(COL_WHITE);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		if(splash == null) return;

		g.drawImage(splash, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	private void paintMenu(Graphics g) {
		g.setColor(COL_WHITE);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// The background hangs from the top-right corner, so a wider image is cut on the left.
		g.drawImage(images[IMAGE_BG], screenWidth, 0, Graphics.RIGHT | Graphics.TOP);

		//Display logo
		g.drawImage(images[IMAGE_LOGO], screenWidth/2, 72, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(images[IMAGE_DEMO_LOGO], screenWidth/2, 105, Graphics.HCENTER | Graphics.TOP);
        
		if(error == null) {
			// Bottom of the arrows, e.g. height 320, softkeyHeight 16 and a 20 px arrow give y =
			// 264; the label box hangs from this same y.
			int y = screenHeight - (20 + softkeyHeight + images[IMAGE_ARROW_LEFT].getHeight());
			g.drawImage(images[IMAGE_ARROW_LEFT], 8, y, LB);
			g.drawImage(images[IMAGE_ARROW_RIGHT], screenWidth - 8, y, RB);

			drawLabelBox(g, 57, y, 126);
		
		   	// The clip matches the box interior, so name copies scrolled outside the 126 px box
		   	// are cut off.
		   	g.setClip(57, y + 4, 126, font.getHeight());
		    	
		  	// Copies of the name lie spacing = 1.5 times its width apart, e.g. width 40 gives offsets
		  	// -60, 0, 60 and 120, all shifted left by scrollingPosition, so the line reads as one
		  	// endless loop.
		  	int spacing = 3 * font.stringWidth(names[selected]) / 2;
		  	// With HCENTER each copy is centred at the screen middle minus its offset, so the
		  	// copies move left together.
		  	font.drawString(g, names[selected], screenWidth / 2 - (scrollingPosition + spacing), y + 4, Graphics.HCENTER | Graphics.TOP);
		  	font.drawString(g, names[selected], screenWidth / 2 - scrollingPosition, y + 4, Graphics.HCENTER | Graphics.TOP);
		  	font.drawString(g, names[selected], screenWidth / 2 - (scrollingPosition - spacing), y + 4, Graphics.HCENTER | Graphics.TOP);
		   	font.drawString(g, names[selected], screenWidth / 2 - (scrollingPosition - spacing * 2), y + 4, Graphics.HCENTER | Graphics.TOP);
		   	    
		   	// Reset so the softkeys drawn next are not clipped to the name box.
		   	g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			// The stack trace is printed again on every repaint. Lines stack upward from the
			// bottom: type, exception class, then message, with toString at the top.
			error.printStackTrace();
			int y = getHeight() - 2 - font.getHeight() + font.getBaseline();
			font.drawString(g, "Type: " + type, 2, y - 2 * font.getHeight(), LB);
			font.drawString(g, error.getClass().getName(), 2, y - font.getHeight(), LB);
			font.drawString(g, error.getMessage(), 2, y, LB);
			font.drawString(g, error.toString(), 2, 2 + font.getBaseline(), LB);
		}

		paintSoftkeys(g);
	}

	/**
	 * Worked example: a name 40 px wide gives spacing 60; after 15 ticks the position is 60, and
	 * the 16th tick gives 64, which resets it to 0.
	 */
	private void handleMenu() {
       scrollingPosition += 4;

	   int spacing = 3 * font.stringWidth(names[selected]) / 2;
		   
	   // Past spacing the neighbouring copy has moved into the centre slot, so going back to 0 shows no
	   // jump.
	   if(spacing < scrollingPosition) {
	       	scrollingPosition = 0;
	       	System.out.println(" sets position 0");
	   }
	        
	   repaint();
	   serviceRepaints();        
	   try {
			Thread.sleep(100);
	   } catch(Exception e) {
	   }
	}	

	private void paintSoftkeys(Graphics g) {
		if(lsk != null || rsk != null) {
			// y is the bottom of the label text, SOFTKEY_VPAD above the screen edge.
			int y = super.getHeight() - SOFTKEY_VPAD;
			int top = y - softkeyHeight - SOFTKEY_VPAD;

			if(lsk != null) {
				// Starting the box at -16 pushes its left cap and first 16 px off screen, so the
				// box runs flush from the left edge to SOFTKEY_HPAD past the text.
				drawLabelBox(g, -16, y - font.getHeight() - SOFTKEY_VPAD, font.stringWidth(lsk) + 16 + SOFTKEY_HPAD);
				font.drawString(g, lsk, SOFTKEY_HPAD, y, LB);
			}

			if(rsk != null) {
				// Mirrored: the box starts where the right-anchored text begins, and its right cap
				// lands off screen.
				drawLabelBox(g, getWidth() - font.stringWidth(rsk) - SOFTKEY_HPAD, y - font.getHeight() - SOFTKEY_VPAD, font.stringWidth(rsk) + 16 + SOFTKEY_HPAD);
				font.drawString(g, rsk, getWidth() - SOFTKEY_HPAD, y, RB);
			}
		}
	}


	/**
	 * The left cap sits just left of x and the right cap just right of x + len. Whole middle tiles
	 * fill up to len rounded down, and one more tile ends exactly at x + len. E.g. len 126 and
	 * tile 10 give tiles at 0 to 110, then one spanning 116 to 126.
	 */
	private void drawLabelBox(Graphics g, int x, int y, int len) {
		final int tileWidth = images[IMAGE_BOX_MID].getWidth();

		g.drawImage(images[IMAGE_BOX_LEFT], x, y, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(images[IMAGE_BOX_RIGHT], x + len, y, Graphics.TOP | Graphics.LEFT);
		for(int i = 0; i < len / tileWidth * tileWidth; i += tileWidth) {
			g.drawImage(images[IMAGE_BOX_MID], x + i, y, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(images[IMAGE_BOX_MID], x + len, y, Graphics.TOP | Graphics.RIGHT);
	}
	


    /**
     * Bundle layout is an int count, then for each image an int length followed by its bytes. The
     * count is read and dropped, so callers must know how many entries to take. A missing resource
     * fails at this first read, which load catches.
     */
    public DataInputStream initializeImageFromBNDL(String resource) throws Exception {
        DataInputStream in = null;
        
        // se trova risorsa
        in = new DataInputStream(getClass().getResourceAsStream(resource));
    
        // legge numero di immagini
        in.readInt()/* numImages */;
             
        return in;
        
    }
    
    /**
     * Consumes one length-prefixed entry, leaving the stream at the next one, so entries must be
     * read in bundle order.
     */
    public Image loadImageFromBNDL(DataInputStream in) throws Exception {
        Image img = null;
        
        // legge lunghezza
        int numBytes = in.readInt();
        byte[] data = new byte[numBytes];
        // legge i dati
        in.readFully(data);
        // costruisce l'immagine
        img = Image.createImage(data, 0, numBytes);
        data = null;
        
        return img;
    }
    
    /**
     * Moves past one entry without decoding it, keeping the stream aligned for the next read.
     */
    public void skipImageFromBNDL(DataInputStream in) throws Exception {
        // legge lunghezza
        int numBytes = in.readInt();
        // salta numBytes
        in.skipBytes(numBytes);
       
    }
    
    /**
     * Accepts null so load's finally can call it even when opening the bundle failed.
     */
    public void closeImageFromBNDL(DataInputStream in) throws Exception {
        if (null != in) {
            in.close();
        }
        in = null;
    }
    
    
     	
	/**
	 * Reads exactly MAX_IMAGE entries; on failure the exception is printed, and images keeps
	 * whatever was decoded before it, with null in the remaining slots.
	 */
	public void load() {
	    DataInputStream bndl = null;
	    
        try {
            // lista di immagini
            // DA VALORIZZARE secondo immagini presenti nel bundle
            images = new Image[MAX_IMAGE];
            
            // Lettura Immagini
            bndl = initializeImageFromBNDL("/menu.bin");
            for(int i = 0; i < images.length; i++) {
                images[i] = loadImageFromBNDL(bndl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                closeImageFromBNDL(bndl);
            } catch (Exception ignore) { }
        }
	}
	
    /**
     * Filled in by readSpecialFeatures from the demo and urls sections of lang.txt.
     */
    static boolean demoEnabled = false;
    static final String defaultDemoText = "Demo is over";
    static String demoText;
    static String portalURL;
    static String portalText;
    //
    private int TEXT_MENU = 0;
    private int TEXT_SOFTKEY = 1;
    private int TEXT_MOREGAMES = 2;
    private int MAX_TEXT = 3;
    //
    private int TEXT_MENU_MORE_GAMES = 0;
    //
    private int SOFTKEY_OK = 0;
    private int SOFTKEY_BACK = 1;
    private int SOFTKEY_EXIT = 2;
   

     public static String [ ][ ] texts = null;
                
                
    // Apertura url   
	public void startBrowser(String urlName) {
	    System.out.println("platformRequest: "+urlName);
	    try {
	            if(null != urlName) {
					Thread.sleep(100);
	                WrapperMIDlet.getInstance().platformRequest(urlName);
	             }
	    } catch(Exception igoreAll) { }
	    terminate();
	}

	public void terminate()
	{
		try{
            WrapperMIDlet.getInstance().notifyDestroyed();
      	
         }catch(Exception e){ }
	}


	/**
	 * lang_sel is 1-based here, and readSpecialFeatures takes the 0-based index. If a file fails,
	 * rows filled before the failure stay set, and readSpecialFeatures still runs.
	 */
	private void loadStrings() {
	     try {
	        String lang = lang_code[lang_sel - 1];
		    SectionFile file = null;
	        try {
				texts = new String[MAX_TEXT][];
	            file = new SectionFile("", "/text__" + lang + ".txt");		
	            texts[TEXT_SOFTKEY] = file.getSection("softkeys");
	            texts[TEXT_MENU] =  file.getSection("menu");
	            file = null;
	            file = new SectionFile("", "/portal__" + lang + ".txt");
	            texts[TEXT_MOREGAMES] = file.getSection("portal");
	            file = null;
	        }
	        catch (Exception e) {
	            System.out.println("loadStrings " + e);
	        }
	        readSpecialFeatures( lang_sel - 1 );
	    }
	    catch (Exception e) {
	        System.out.println("loadStrings " + e);
	    }
	}

    static SectionFile bundle = null;
    
	/**
	 * In the demo section, a line containing msg__ plus the language code sets demoText, and one
	 * containing url__ plus the code sets demoURL. In the urls section, a line starting with
	 * "portal=" sets portalURL, and a later match overwrites an earlier one. The portal text is
	 * the first line of the portal section.
	 */
	public static void readSpecialFeatures( int lang_sel ) {   	
	
      System.out.println( " readSpecialFeatures ");
      try {
        // loads bundle
        bundle = new SectionFile("", "lang.txt" );
      }
      catch (Exception e) {
        System.out.println("file lang.txt not found");
        return;
      }
        
      // read demo section, if defines
      demoURL = null;  
      try {
        String [] demoArray = bundle.getSection("demo");
        
        for (int i = 0; i < demoArray.length; i++) {
              if (demoArray[i].indexOf("msg__" + lang_code[lang_sel]) != -1) {     
              
                demoText = getKeyValue(demoArray[i]);
              
                // Only ever set to true here; a language without demo text leaves an earlier true
                // in place.
                if(demoText.length() > 0) {
                    demoEnabled = true;
                }
               }
            
               if (demoArray[i].indexOf("url__" + lang_code[lang_sel]) != -1) {            
               	              
                  demoURL = getPropertyURL(getKeyValue(demoArray[i]));                 
                  
                  System.out.println(" demoURL "+ demoURL);                      
                }
         } 
      }
      catch (Exception e) {
        // The default applies only when no demo text was found before the exception.
        if (demoText == null) {
          demoText = defaultDemoText;
        }  
          
      }
       
      
      // read portal url
      
      portalURL = null;
      
      String portalTag = "portal=";
      
	  
      try {
        String [] urls = bundle.getSection("urls");
        if(urls != null) {
			for (int i = 0; i < urls.length; i++) {
					if (urls[i].indexOf(portalTag) == 0) {           
						portalURL = getPropertyURL(getKeyValue(urls[i]));                 
					}
          		}
		  }
      } catch (Exception e) {
            System.out.println("portal / url not found");
      } 
      
      // Releases lang.txt before the portal file is loaded into the same static field.
      cleanBundle();
      
      String langCode = lang_code[lang_sel]; 
      
      //read portal text 
      try {
        // loads bundle
        
        bundle = new SectionFile("", "portal__" + langCode + ".txt" );
        
        portalText = bundle.getSection("portal")[0];

      }
      catch (Exception e) {
        System.out.println("file portal__" + langCode + ".txt not found");
        return;
      }
      
      cleanBundle();
    }
    
    /**
     * Empties the bundle's sections, drops the reference and asks for a garbage collection.
     */
    public static void cleanBundle() {
        if (bundle != null) {
            bundle.sections.clear();
            bundle = null;
            System.gc();
        }
    }
    
	/**
	 * A value not starting with "jad:" is returned as is. For "jad:K|P", K is looked up as an
	 * application property. If K is missing, the result is P; if K has value V, it is P + "&url="
	 * + V, or V alone when that string would exceed 128 characters. Without '|' the substring call
	 * throws, and both callers catch it.
	 */
	public static String getPropertyURL(String value) {       
	        
        String valJAD;             
	        
	    String tag;    
	        
	    // searches jad tag      
	    int pos = value.indexOf("jad:");

	    if(pos != 0) {
	       return value;
	    }
	       
	    int pipePos = value.indexOf('|');
	    
	    tag = value.substring(pos + "jad:".length(), pipePos);
	        
	    value = value.substring(pipePos + 1);
	        
	    valJAD = WrapperMIDlet.getInstance().getAppProperty(tag); 
	        
	     
	    if(valJAD == null) {
	        return value;
	    }
	    //
	    value = value + "&url="+ valJAD;

	    if(value.length() > 128) {
          return valJAD;
	    }
	    //
	    return value;
	}

	/**
	 * Returns the text after the first '=', e.g. "portal=abc" gives "abc"; without '=' the whole
	 * string comes back.
	 */
	public static String getKeyValue(String str) {
		 
   		return str.substring(str.indexOf("=") + 1, str.length());
	}
    
    /**
     * 1-based index into lang_code, where 0 means no language chosen yet; lang_num counts
     * languages whose text file exists.
     */
    public static int lang_sel = 0;
    public static int lang_num; // number
    public static String[] lang_code = null; 
    public static String[] lang_name = null;
    
    
    private static boolean isLanguagesSelector = false;
    private static boolean isMultiLanguages = false;
    
    public static boolean isDemo = false;
    
	/**
	 * Reloads the language list on each call. With one language or none, it selects the first and
	 * returns true.
	 */
	private boolean isInitializedLanguages() {

    	loadLanguageInfo();
        
        if ( lang_num <= 1 ) {
            lang_sel = 1;
            return true;
        }
            
        if ( lang_sel == 0 )
		{
            initializeLanguages();        
			return false;
		}
		else
    	    return true;
    }


    /**
     * Each "lang" line is "code,name", and a language is kept only if its text__ file opens.
     * next_lang advances only for kept entries, so a rejected code's slot is overwritten: lines
     * en, a missing one, then it give lang_code [en, it, null] and lang_num 2. If lang.txt fails
     * to load, file stays null, and the outer catch leaves the tables unchanged.
     */
    private void loadLanguageInfo() {

    try {
       	String [] content = null;
       	SectionFile file = null;

        try {
            file = new SectionFile("", "lang.txt");
  
        }
        catch (Exception e) {
            System.out.println("file lang.txt not found");
  
        }
        //
        content = file.getSection("lang");
        file = null;
        //
        lang_code = new String[ content.length ];
        lang_name = new String[content.length];
  
        int next_lang = 0;
        InputStream test = null;
  
        Vector langVec = new Vector();
           
  
        for (int i = 0; i < content.length; i++) {
              int pos = content[i].indexOf(",");
              lang_code[next_lang] = content[i].substring(0, pos);
              lang_name[next_lang] = content[i].substring( pos + 1, content[i].length());

              // verifica se file text__xy.txt presente
              try {
                  // A missing resource yields null, and closing the wrapper around null throws,
                  // which lands in the catch below.
                  test = new DataInputStream( getClass().getResourceAsStream("/text__" + lang_code[next_lang] + ".txt"));

                    // ok
                  test.close();
                  test = null;
              }
              catch (Exception e) {
                System.out.println("/text__" + lang_code[next_lang] + ".txt NOT FOUND");
                continue;
              }

              System.out.println("/text__" + lang_code[next_lang] + ".txt FOUND");
             
              langVec.addElement(lang_name[next_lang]);
              
              next_lang = next_lang + 1;
        }

        lang_num = next_lang;
        
        // Rebuilt to exactly lang_num names, while lang_code keeps one slot per line.
        lang_name = new String[ lang_num ];
        
        int count = 0;
        for(Enumeration e = langVec.elements(); e.hasMoreElements();) {
        	lang_name[count] = (String)e.nextElement();
        	count = count + 1;
        }
        
        content = null;
        }
        catch (Exception e) {
        }
    }
    
    
    /**
     * Chooses the first code that prefixes the device locale, e.g. locale "it-IT" with codes [en,
     * it] gives 2. If none matches, the loop ends at lang_num + 1 and the choice falls back to 1.
     */
    private void initializeLanguages() {
        String locale = System.getProperty("microedition.locale");
        
        if ( locale == null ) {
            lang_sel = 1;
        }
        else {			
		
             lang_sel = 1;
             while (lang_sel <= lang_num && !locale.startsWith(lang_code[lang_sel - 1]))
			 {
			
				lang_sel++;
			}
			
			if ( lang_sel >= lang_num + 1 ) 
            {
				lang_sel = 1;
			}
			
        }
    }
    
    
    
}
