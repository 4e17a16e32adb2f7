/*
 * Shows a book bundled as resources on a phone screen one page at a time, with menus for
 * bookmarks, navigation, search and display setup. The constructor picks a canvas through
 * TBookCanvasInit and starts a worker thread. Its run loop takes events from a one-slot mailbox
 * (postEvent, takeEvent), and an empty mailbox reads as EVENT_TICK. Key presses and form commands
 * post those events. Pages are drawn off-screen by drawPage, which reads text through bookChar's
 * chunk cache and measures lines with lineLength; repaintAndWait shows that buffer, waits for
 * paint to copy it, then prefetches the next page into it. Settings and bookmarks persist in a
 * record store through saveState and loadState, which must use the same record order.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TBookMIDlet extends MIDlet implements CommandListener, Runnable {

  /**
   * Values of state: 0 paints black, STATE_WHITE paints white, 2 the splash, 3 the book page from
   * backBuffer, and STATE_EXIT makes the worker's next tick return. keyPressed and destroyApp act
   * only in state 3.
   */
  private static final int STATE_EXIT = 100;
  private static final int EVENT_INIT = 7;
  private static final int EVENT_REPAINT = 6;
  private static final int EVENT_GOTO = 1;
  private static final int EVENT_NEXT_SCREEN = 2;
  /**
   * An empty mailbox reads as EVENT_TICK, because takeEvent resets pendingEvent to 0 after each
   * take.
   */
  private static final int EVENT_TICK = 0;
  /**
   * DIALOG_OK and DIALOG_APPLY are not events: they only tell showForm which commands to add to a
   * form.
   */
  private static final int DIALOG_OK = 101;
  private static final int EVENT_SCROLL = 3;
  private static final int EVENT_REFRESH = 5;
  private static final int EVENT_SEARCH = 4;
  private static final int STATE_WHITE = 1;
  private static final int STATE_SPARE = 4;
  private static final int DIALOG_APPLY = 100;
  /**
   * Seconds between automatic page turns; the autoscroll dialog only accepts values of 1 or more.
   */
  private int scrollDelay;
  private boolean autoScroll;
  private int bgBlue;
  private int bgGreen;
  private int bgRed;
  private int backlightBrightness;
  /**
   * Doubles as the selected index of the backlight ChoiceGroup, so the list order in showBacklight
   * must match the modes handled in run.
   */
  private int backlightMode;
  private String[] bookmarkNames;
  private int[] bookmarkPositions;
  private int bookSize;
  /**
   * Four slots of 4096 chars of book text; chunkIds records which chunk sits in each slot, with -1
   * for none.
   */
  private char[][] chunkCache;
  private Canvas canvas;
  private TBookCanvasInit canvasInit;
  /**
   * Bitmap font in 16 buckets keyed by ch & 0xf; each bucket is a run of records: char code,
   * width, then one int of pixel bits per column.
   */
  private int[][] glyphTable;
  /**
   * Pixel height of a text line for the chosen font; also the number of bits drawGlyph reads from
   * each glyph column.
   */
  private int lineHeight;
  /**
   * Extra pixels after each glyph, -1 to +1, set from the dialog as choice index minus one.
   */
  private int charSpacing;

  /**
   * Names for contents levels 0 to 2; entries with a higher level are left out of the contents
   * list.
   */
  private static final String[] SECTION_NAMES={"Introduction","Chapter","  Section"};

  /**
   * Event and argument the worker is handling, copied from the pending pair by takeEvent.
   */
  private int currentEvent;
  private int currentArg;

  /**
   * One-slot mailbox: postEvent overwrites it, so a second post before the worker takes the first
   * replaces it.
   */
  private int pendingEvent;
  private int pendingArg;

  /**
   * First char of the page on screen and the number of chars it covers; the next page starts at
   * position + pageAdvance.
   */
  private int position;
  private int pageAdvance;
  /**
   * Start and length of the page prefetched into backBuffer by repaintAndWait; EVENT_NEXT_SCREEN
   * adopts them without drawing again.
   */
  private int nextPosition;
  private int nextAdvance;
  private boolean matchCase;
  private boolean searchFromStart;
  private String searchText;
  private Command applyCommand;
  private Form autoScrollForm;
  private String bookName;
  private Form spareForm;
  private Form bookmarksForm;
  private Command cancelCommand;
  private ChoiceGroup[] choiceGroups;
  private List contentsList;
  private Display display;
  private Form displaySetupForm;
  private Command exitCommand;
  private String fontDetails;
  private String makerDetails;
  private Gauge[] gauges;
  private Command goCommand;
  private Form messageForm;
  private long spareTime1;
  private long spareTime2;
  private Form backlightForm;
  private final int bookmarkCount = 5;
  private List menuList;
  private Command menuCommand;
  private Command spareCommand;
  private Form navigatorForm;
  private Command okCommand;
  private Form searchingForm;
  private Form searchForm;
  private Command selectCommand;
  private RecordStore recordStore;
  private TextField[] textFields;
  private String version = "4.7";
  private DataInputStream dataIn;
  private Font customFont;
  private int fgRed;
  private int fgGreen;
  private int fgBlue;
  private int fontChunk;
  private int fontType;
  private int fontPos;
  /**
   * Face, style and size triples for fontType 1 to 12; fontType k uses the triple starting at (k -
   * 1) * 3.
   */
  private int[] fontPresets;
  private int clipHeight;
  private int clipWidth;

  /**
   * Pairs of key and description; showHelp reads two entries per row, so the count must stay even.
   */
  private static final String HELP_ITEMS[] = {"Dial, Left softkey, Fire: ", "Open main menu", "Key 1: ",
      "Setup autoscrolling options", "Key 2: ", "Setup display options", "Key 3: ",
      "Setup backlight options", "Key 4: ",
      "Open navigator menu", "Key 5: ", "Save bookmark", "Key 6: ", "Open saved bookmarks", "Key 7: ",
      "Change font", "Key 8: ", "Find text", "Key 9: ",
      "Search again",
      "Key 0: ", "Date and Time", "Keys *, Up, Left: ",
      "Go to previous page", "Keys #, Down, Right  ", "Go to next page",};

  private InputStream resourceIn;
  private boolean keyPressedFlag;
  private long lastInputTime;
  /**
   * Startup trace shared by all instances, newest step first; the constructor's fatal error form
   * shows it.
   */
  private static String diagLog = "";
  private long menuOpenTime;
  private long lastTickTime;
  /**
   * Choice index 0 to 2; drawPage adds lineSpacing - 1 pixels to each line, so 1 means no extra
   * gap.
   */
  private int lineSpacing;
  private short[] titleCode = {109,107,64,108,107,110};
  private short[] footerCode = {119,118,117,45,105,111,117,104,110,125,36,101,97,35,124,122};
  private int maxPaintTime;
  private int maxLettersOnScreen;
  /**
   * The order must match the case numbers in commandAction's menu switch, which goes by selected
   * index.
   */
  private static final String MENU_ITEMS[] = {"5: Save BookMark",
      "6: Load BookMark", "4: Navigator",
      "8: Find text", "2: Display options","3: BackLight options",  "1: Autoscroll options",
      "0: Date and Time",
      "Book info", "Help",
      "About",   "Exit",};

  private boolean isMidp2;
  private boolean nokiaDevice;
  private int[] chunkIds;
  private Image pointImage;
  private int readingSecondsBefore;
  private boolean rtlLine;
  private int openCount;
  private Image backBuffer;
  private int state = 0;
  private int lastState;
  /**
   * Set by repaintAndWait before it repaints; drawBackBuffer copies the buffer only while it is
   * set, then clears it.
   */
  private boolean painted;
  private boolean rotate;
  /**
   * False while a form is up; keyPressed and autoscroll do nothing until repaintAndWait shows the
   * page again.
   */
  private boolean ready;
  private boolean searchCancelled;
  private Image splashImage;
  private long sessionStart;
  private boolean useCustomFont;
  /**
   * Contents entries from cfg.dat, null when there are none: bits 8 and up hold the book position,
   * and the low four bits of the entry minus one hold the level.
   */
  private int[] contentsPositions;
  private Thread worker;
  private boolean wordWrap;

  public TBookMIDlet() {

    fontPresets = new int[]{
    Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL,
    Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL,
    Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
    Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
    Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE,
    Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE,
    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL,
    Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL,
    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
    Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE,
    Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE,
};

    // A missing splash leaves splashImage null; drawSplash then draws only the text, without the
    // shadow.
    try{splashImage=Image.createImage("/splash.png");}catch(Exception _ex){}

    nokiaDevice=false;isMidp2=false;
    try{
      // Counts as MIDP 2 when a '2' appears after index 0 of the profile string, as in "MIDP-2.0".
      // nokiaDevice is set only if the DeviceControl class loads, and any failure leaves both
      // flags false.
      isMidp2=System.getProperty("microedition.profiles").indexOf("2")>0;
      Class c1=Class.forName("com.nokia.mid.ui.DeviceControl");
      if(c1!=null)nokiaDevice=true;
    }catch(Throwable e){}
    // si marks how far startup got; logDiag records it together with any error.
    int si=0;
      display=Display.getDisplay(this);
      // The device-specific canvas is loaded by name, so its class is touched only on such
      // devices; if it fails, nokiaDevice is cleared and the generic TBookCanvas is tried next.
      if(nokiaDevice){try
      {
        Class c=null;
        if(isMidp2)c=Class.forName("TBookN2Canvas");else c=Class.forName("TBookN1Canvas");
        si=1;
        canvasInit=(TBookCanvasInit)c.newInstance();
      }
      catch(Throwable be){logDiag(si,be);nokiaDevice=false;}}
      // Without any canvas there is nothing to show, so the error form appears and the constructor
      // returns before the worker thread starts.
      if(!nokiaDevice){try{si=2;canvasInit=new TBookCanvas();}
        catch(Throwable bo){logDiag(si,bo);
                            showFatalError(new String[]{
        "init display",diagLog});return;}}
      si=3;
      canvasInit.setMidlet(this);canvas=canvasInit.getCanvas();
      si=4;
      display.setCurrent(canvas);
      si=5;canvas.repaint();logDiag(si,null);
      // Both timers start now, so autoscroll and the backlight timeout count from launch.
      lastTickTime=System.currentTimeMillis();
      lastInputTime=lastTickTime;
    worker=new Thread(this);
    worker.start();
    // The worker runs the splash sequence first, then takes EVENT_INIT to load the book.
    postEvent(EVENT_INIT, 0);
  }

  /**
   * Stores the newest bookmark in slot 0 and shifts the others down, dropping the oldest of the
   * bookmarkCount slots. A position that is already stored is ignored, but quiet moves it to slot 0,
   * where the next start resumes. Near the end of the book the mark moves back so 100 chars remain
   * for the label: with bookSize 5000 and position 4950 it is set at 4900. quiet skips saving and
   * the dialog, because destroyApp saves on its own.
   */
  private void addBookmark(boolean quiet) {
    int a=position,last=bookmarkCount - 1;
    if(bookSize-a<100)a=bookSize-100;
    if(a<0)a=0;
    // Scans every slot for a duplicate; with quiet, last becomes the duplicate's slot, so the
    // shift below overwrites it rather than dropping the oldest slot.
    for (int i = bookmarkCount - 1; i >= 0; i--) {
      if (bookmarkPositions[i] == a) {
        if (!quiet || i == 0) return;
        last = i;
      }
    }
    for (int i = last; i > 0; i--) {
      bookmarkPositions[i] = bookmarkPositions[i - 1];
      bookmarkNames[i] = bookmarkNames[i - 1];
    }
    bookmarkPositions[0] = a;
    char[] s = new char[50];
    int cc=0;
    // s[0] starts as a space, so leading whitespace and control chars are skipped; after the first
    // visible char, each such char is written as one space.
    s[cc] =' ';
    for (int i = 0; i < 100; i++) {
      char ch = bookChar(a + i);
      if(ch<=' '){if(s[cc]!=' ')s[cc++]=' ';}else s[cc++]=ch;
      // Stops at 40 chars, inside the 50-char array.
      if(cc>=40)break;
    }
    bookmarkNames[0] =new String(s, 0, cc);
    if(!quiet){
    saveState();
    messageForm = new Form("BookMark");
    messageForm.append(pointImage);
    messageForm.append(new StringItem("BookMark saved", null));
    showForm(messageForm, DIALOG_OK);}
  }

  /**
   * Runs on the UI thread and hands the heavy work to the worker through postEvent. Branches that
   * return skip the EVENT_REFRESH post at the end; branches that fall through rely on it to show
   * the page again.
   */
  public void commandAction(Command command, Displayable d) {
    lastInputTime = System.currentTimeMillis();
    if (command == exitCommand) {
      destroyApp(true);
      notifyDestroyed();
    }
    if (command == menuCommand) {
      showMenu();
      return;
    }

    // Menu screen 
    if (d == menuList) {
      // Commands arriving within 400 ms of showMenu are dropped, so the press that opened the menu
      // cannot also pick an entry.
      if (menuOpenTime + 400 > System.currentTimeMillis()) {
        return;
      }
      if (command != cancelCommand) {
        switch (menuList.getSelectedIndex()) {
          case 0:
            addBookmark(false);
            return;
          case 1:
            showBookmarks();
            return;
          case 2:
            showNavigator();
            return;
          case 3:
            showSearch();
            return;
          case 4:
            showDisplaySetup();
            return;
          case 5:
            showBacklight();
            return;
          case 6:
            showAutoscroll();
            return;
          case 7:
            showDateTime();
            return;
          case 8:
            showInfo();
            return;
          case 9:
            showHelp();
            return;
          case 10:
            showAbout();
            return;
          case 11:
            destroyApp(true);
            notifyDestroyed();
            return;
        }
      }
    }

    // Display setup dialog
    if(d==displaySetupForm&&command==applyCommand){
        // Apply copies each control back. choiceGroups, textFields and gauges are shared arrays
        // refilled by whichever dialog was built last, so the indices here must match
        // showDisplaySetup.
        rotate=choiceGroups[0].isSelected(0);
        wordWrap=choiceGroups[1].isSelected(0);
        lineSpacing=choiceGroups[2].getSelectedIndex();
        // Choice index 0 to 2 becomes -1 to +1 pixels.
        charSpacing=choiceGroups[3].getSelectedIndex()-1;
        // A font number that does not parse keeps the old fontType and skips loadFont.
        try{fontType=Integer.parseInt(
          textFields[0].getString());
          loadFont();
          }catch(Exception e){}
        bgRed=gauges[0].getValue();
        bgGreen=gauges[1].getValue();
        bgBlue=gauges[2].getValue();
        fgRed=gauges[3].getValue();
        fgGreen=gauges[4].getValue();
        fgBlue=gauges[5].getValue();
        saveState();
        // Drawing again from position lays out the page with the new font, spacing and colours.
        postEvent(EVENT_GOTO, position);
        return;
    }

    // Backlight dialog
    if(d==backlightForm&&command==applyCommand){
        // No return here or in the autoscroll branch: the EVENT_REFRESH at the end shows the page
        // again.
        backlightMode
          =choiceGroups[0].getSelectedIndex();
        backlightBrightness=gauges[0].getValue();
        saveState();
    }

    // Table of contents dialog
    if (d == contentsList&&contentsPositions!=null&&command!= cancelCommand) {
      // The list is dropped once used. The position sits in bits 8 to 31 of the entry, so entry
      // 0x00123402 goes to 0x1234, that is 4660.
      int i = contentsList.getSelectedIndex(), k = -1;
      contentsList= null;
      // The list leaves out entries whose level has no name, so the entry picked is found by
      // counting only the listed ones.
      while (i >= 0) if (((contentsPositions[++k] - 1) & 0xf) < SECTION_NAMES.length) i--;
      postEvent(EVENT_GOTO, (contentsPositions[k] >> 8)&0xffffff);
      return;
    }

    // Navigator dialog
    if (d == navigatorForm && command == goCommand) {
      int offs=0;
      // Without contents the list has no Contents row, so offs shifts the index to keep the case
      // numbers fixed: First page is then row 0 but case 1.
      if(contentsPositions==null)offs++;
      switch (choiceGroups[0].getSelectedIndex()+offs) {
        case 0:
          showContents();
          return;
        case 1:
          postEvent(EVENT_GOTO, 0);
          return;
        case 2:
          // Any target past the end makes EVENT_GOTO lay out the last page backward from its final
          // char.
          postEvent(EVENT_GOTO, bookSize + 1);
          return;
        case 3:
          // With bookSize 8000, 50 gives 4000; 100 or more becomes 101 and so the last page, and
          // text that does not parse stays 0, the first page.
          int percent = 0;
          try {
            percent = Integer.parseInt(textFields[0].getString());
            if (percent >= 100) {
              percent = 101;
            }
          } catch (Exception e) {
          
          }
          postEvent(EVENT_GOTO, percent * bookSize / 100);
          return;
      }
    }
    if (d == bookmarksForm && command == goCommand) {
      int index = choiceGroups[0].getSelectedIndex(), k = -1;
      if (index >= 0) {
        // Slots at 0 are not listed, so the slot picked is found by counting only the others.
        while (index >= 0) if (bookmarkPositions[++k] > 0) index--;
        postEvent(EVENT_GOTO, bookmarkPositions[k]);
        return;
      }
    }

    // Autoscroll dialog
    if (d == autoScrollForm && command == applyCommand) {
      autoScroll= choiceGroups[0].isSelected(0);
      // Values below 1, or text that does not parse, keep the previous delay.
      int v = 0;
      try {
        v = Integer.parseInt(textFields[0].getString());
        if (v < 1) {
          v = scrollDelay;
        }
      } catch (Exception e) {
        v = scrollDelay;
      }
      scrollDelay= v;
      saveState();
    }

    // Search dialog
    if (d == searchForm && command == applyCommand) {
      // The search runs on the worker, and showSearching shows the progress gauge that findText
      // moves.
      searchText = textFields[0].getString().trim();
      searchFromStart = choiceGroups[0].isSelected(0);
      matchCase = choiceGroups[0].isSelected(1);
      searchCancelled = false;
      if (searchFromStart) {
        postEvent(EVENT_SEARCH, 0);
        showSearching(0);
      } else {
        postEvent(EVENT_SEARCH, position);
        showSearching(position);
      }
      return;
    }
    if (d == searchingForm && command == cancelCommand) {
      // findText checks this flag on each char it scans and then returns -1.
      searchCancelled = true;
      return;
    }

    // Repaint screen
    postEvent(EVENT_REFRESH, 0);
  }

  /**
   * Each entry joins the step number, the two device flags, the canvas and, if given, the
   * exception's class and message.
   */
  private void logDiag(int si, Throwable e){
    String s=si+":"+isMidp2+","+nokiaDevice+","+canvas;
    if(e!=null)s+=","+e.getClass().getName()+" "+e.getMessage();
    diagLog=s+";"+diagLog;
  }

  private void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
    
    }
  }

  /**
   * Saves only while the book was showing (state 3). Switching to STATE_EXIT first makes the
   * worker's next tick end run. The quiet bookmark puts the current position into slot 0, where
   * EVENT_INIT resumes.
   */
  public void destroyApp(boolean unconditional) {
    try {
      if (state == 3) {
        state= STATE_EXIT;
        if (position > 0) {
          addBookmark(true);
        }
        saveState();
      }
    } catch (Exception e) {
    
    }
  }

  /**
   * Returns the advance width in pixels, or 0 for control chars and for chars without a record in
   * glyphTable. The custom-font path draws upright with drawChar.
   */
  private int drawGlyph(Graphics g, int x, int y, char ch) {
    if (ch < ' ') {
      return 0;
    }
    if (useCustomFont) {
      g.setFont(customFont);
      g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
      return customFont.charWidth(ch);
    }
    int i = 0;
    int cw=0;
    int bucket=ch&0xf;
    // Walks the bucket record by record: i lands on a char code, and the step skips the width slot
    // and that many columns. In a bucket [65, 2, c0, c1, 66, ...], 'B' is found at index 4.
    for (; i < glyphTable[bucket].length - 1; i += glyphTable[bucket][i] + 1) {
      if (glyphTable[bucket][i++] == ch) {
        cw =glyphTable[bucket][i++]; 
        break;
      }
    }
    if(cw<=0)return cw;
    if (!rotate) {
      for (int ii = 0; ii < cw; ii++) {
        int l = glyphTable[bucket][i ++];
        int f = 0;
        int jj = 0;
        // Bit k of the column is pixel row k from the top, and each run of set bits becomes one
        // rectangle. Column 0b0110 with lineHeight 4 gives one fill at y + 1, two pixels tall.
        for (; jj< lineHeight; jj++) {
          if ((l & 0x01) != 0) {
            f ++;
          } else {
            if (f != 0) {
              g.fillRect(x + ii, y + jj - f, 1, f);
              f = 0;
            }
          }
          l >>= 1;
        }
        if (f != 0) {
          g.fillRect(x + ii, y + jj - f, 1, f);
        }
      }
    } else {
      // Rotated, each glyph column becomes a row at y + ii, and its pixel rows run leftward from
      // x.
      for (int ii = 0; ii < cw; ii++) {
        int l = glyphTable[bucket][i++];
        int f = 0;
        int jj = 0;
        for (; jj < lineHeight; jj++) {
          if ((l & 0x01) != 0) {
            f ++;
          } else {
            if (f != 0) {
              g.fillRect(x-jj, y + ii, f, 1);
              f = 0;
            }
          }
          l >>= 1;
        }
        if (f != 0) {
          g.fillRect(x-jj, y + ii, f, 1);
        }
      }
    }
    return cw;
  }

  /**
   * Also records the clip size that EVENT_INIT later uses to size backBuffer.
   */
  private void drawSplash(Graphics g) {
    clipWidth= g.getClipWidth();
    clipHeight= g.getClipHeight();
    if(clipHeight==144)clipHeight=208;
    g.setColor(0xffffff);
    g.fillRect(0, 0, clipWidth, clipHeight);
    if(splashImage!=null){
      g.drawImage(splashImage,(clipWidth-splashImage.getWidth())>>1,
                  (clipHeight-splashImage.getHeight())>>1,
                  Graphics.LEFT|Graphics.TOP);
    }
    int y = 8;String s;int x;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
        Font.SIZE_MEDIUM);
    g.setFont(font);
    // buildText turns the stored code arrays into the title and footer strings. With a splash
    // image, each string first gets a yellow copy one pixel down and right as a shadow.
    s=buildText(titleCode)+" "+version;
    x= (clipWidth - font.stringWidth(s)) >> 1;
    if(splashImage!=null){g.setColor(0xffff00);
    g.drawString(s, x+1, y + 1, Graphics.TOP
        | Graphics.LEFT);}
    g.setColor(0);
    g.drawString(s, x, y, Graphics.TOP
        | Graphics.LEFT);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
        Font.SIZE_SMALL);
    g.setFont(font);
    int fh = font.getHeight();
    s=buildText(footerCode);
    x= (clipWidth - font.stringWidth(s)) >> 1;
    y = clipHeight - fh - 2;
    if(splashImage!=null){g.setColor(0xffff00);
    g.drawString(s, x+1, y + 1, Graphics.TOP
        | Graphics.LEFT);}
    g.setColor(0);
    g.drawString(s, x,y, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * Runs on the paint thread and pairs with repaintAndWait: it copies the buffer only when painted
   * was set, then notify releases the worker waiting on the same lock.
   */
  private void drawBackBuffer(Graphics g) {
    if (backBuffer == null) {
      return;
    }
    synchronized (backBuffer) {
      if (painted) {
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      }
      painted = false;
      backBuffer.notify();
    }
  }

  /**
   * Lays out one screen of text that starts at position, or ends at it when forward is false, and
   * returns how many chars it covered. Lines stack down from the top going forward and up from the
   * bottom going backward; in rotate mode lines are columns stepping leftward from the right edge.
   * Also draws a one-pixel progress bar and keeps the timing of the largest page for showInfo.
   */
  private int drawPage(Graphics g, int position, boolean forward) {
    int p = position;
    int x = 0, y = 0;
    long startTime = System.currentTimeMillis();
    g.setColor(bgRed, bgGreen, bgBlue);
    g.fillRect(0, 0, clipWidth, clipHeight);
    g.setColor(fgRed, fgGreen, fgBlue);
    int skip = 0;
    int n = 0;
    if (!rotate) {
      // ls is the line pitch and ly the number of whole lines that fit: lineHeight 12 with
      // lineSpacing 2 gives ls 13, and 208 / 13 gives 16 lines.
      int ls = lineHeight + (lineSpacing-1);
      int ly = clipHeight/ls;
      if(forward)y=0;else y=(ly-1)*ls;
      for (int i = 0; i < ly; ++i) {
        if (skip > 0) {
          skip -= 1;
          if(forward)y+=ls;else y-=ls;
          continue;
        }
        // A negative length marks a picture at p; drawPicture returns how many line slots it
        // takes, and those lines are skipped.
        n = lineLength(p, forward, clipWidth);
        if (n < 0) {
          skip = drawPicture(g, x, y, ls, forward, p);
          n=-n;
          // A picture that would run past the last line is not consumed (n = 0), so it opens the
          // next page. On the first line it is consumed anyway, so a tall picture cannot stall
          // paging.
          if (((i+skip) > ly) && (i != 0)) {
            n = 0;
          }
          // The picture's own line counts as one of its slots.
          if (skip > 0) {
            skip -= 1;
          }
          if (!forward) {
            p -= n;
          }
        } else {
          if (n == 0)break;
          // Right-to-left lines start near the right edge and move x back before each glyph; other
          // lines start at x = 1.
          if(rtlLine)x=clipWidth-4;else x=1;
          boolean flag=true;
          // Going backward, p first moves to the line's start, so chars are always drawn in book
          // order.
          if(!forward)p-=n;
          for (int ii=0;ii<n;ii++) {
            char ch = bookChar(p+ii);
            if (ch == 0) {
              break;
            }
            // Leading whitespace of each line is not drawn.
            if (flag&&isSpace(ch)) {
              continue;
            }
            flag=false;
            if (rtlLine){
              x -= glyphWidth(ch) + charSpacing;
              drawGlyph(g, x, y, ch);
            }else{
              x += drawGlyph(g, x, y, ch) + charSpacing;
            }
          }
        }
        if (forward) {
          p += n;
          y += ls;
        } else {
          y -= ls;
        }
      
      }

      // Progress bar on the right edge: green above y2, red below, with a black tick at y2. With p
      // 2500 of bookSize 10000 and clipHeight 208, y2 is 52. With bookSize 0 the whole bar is red.
      if (bookSize==0) {
        g.setColor(255, 0, 0);
        g.fillRect(clipWidth-1, 0, 1, clipHeight);
      } else {
        int y2 = p * clipHeight / bookSize;
        g.setColor(0, 255, 0);
        g.fillRect(clipWidth-1, 0, 1, y2);
        g.setColor(255, 0, 0);
        g.fillRect(clipWidth-1, y2, 1, clipHeight);
        g.setColor(0);
        g.fillRect(clipWidth-2, y2-2, 2, 4);
      }
    } else {
      int ls = lineHeight + (lineSpacing-1);
      int ly = clipWidth/ls;
      if(forward)y=clipWidth;else y=clipWidth-(ly-1)*ls;
      for (int i = 0; i < ly; ++i) {
        if (skip > 0) {
          skip -= 1;
          if(forward)y-=ls;else y+=ls;
          continue;
        }
        n = lineLength(p, forward, clipHeight);
        if (n < 0) {
          skip = drawPicture(g, y, x, ls, forward, p);
          n=-n;
          if (((i+skip) > ly) && (i != 0)) {
            n = 0;
          }
          if (skip > 0) {
            skip -= 1;
          }
          if (!forward) {
            p -= n;
          }
        } else {
          if (n == 0)break;
          if(rtlLine)x=clipHeight-4;else x=1;
          boolean flag=true;
          if(!forward)p-=n;
          for (int ii=0;ii<n;ii++) {
            char ch = bookChar(p+ii);
            if (ch == 0) {
              break;
            }
            if (flag&&isSpace(ch)) {
              continue;
            }
            flag=false;
            if (rtlLine){
              x=x-glyphWidth(ch)-charSpacing;
              drawGlyph(g, y, x, ch);
            }else{x += drawGlyph(g, y, x, ch) + charSpacing;}
          }
        }
        if (forward) {
          p += n;
          y-= ls;
        } else {
          y += ls;
        }
      
      }

      if (bookSize==0) {
        g.setColor(255, 0, 0);
        g.fillRect(0,clipHeight-1,clipWidth,1);
      } else {
        // Rotated, the bar runs along the bottom edge and fills green from the right, matching
        // lines that advance right to left.
        int xpos = p * clipWidth / bookSize;
        g.setColor(0,255,0);
        g.fillRect(clipWidth-xpos,clipHeight-1,xpos,1);
        g.setColor(255, 0, 0);
        g.fillRect(0, clipHeight - 1, clipWidth-xpos, 1);
        g.setColor(0);
        g.fillRect(clipWidth-xpos-2, clipHeight-2, 4, 2);
      }
    }
    // dp is the number of chars covered in either direction; the largest page so far sets
    // maxLettersOnScreen and the time it took.
    int dp;
    if (forward) {
      dp = p - position;
    } 
    else {
      dp = position - p;
    }
    if (dp > maxLettersOnScreen) {
      maxPaintTime = (int) (System.currentTimeMillis() - startTime);
      maxLettersOnScreen = dp;
    }
    return dp;
  }

  /**
   * Pads to two digits, so 7 gives "07"; values of 10 and up are unchanged.
   */
  private String pad2(int i) {
    String s = "";
    if (i < 10) {
      s = "0";
    }
    return s + Integer.toString(i);
  }

  /**
   * Reads one char of book text, loading its 4096-char chunk from /book<id>.dat on a miss. The
   * slot is id & 3, so chunks 0 and 4 evict each other. Position 10000 is chunk 2, slot 2, offset
   * 1808. Chars past the resource's end read as 0, which drawPage treats as the end of the text.
   */
  private char bookChar(int position) {
    int id = position>>12;
    int index = id&3;
    if (chunkIds [index]!=id) {
      chunkIds [index]= id;
      try {
        String fn = "/book" + id + ".dat";
        InputStream is = getClass().getResourceAsStream(fn);
        DataInputStream dis = new DataInputStream(is);
        int cnt=0;
        try{
          // readChar takes two bytes per char, high byte first.
          for (int i = 0; i < 4096; i++) {
            chunkCache[index][cnt++] = dis.readChar();
          }
        }catch(EOFException ee){}
        for(int ii=cnt;ii<4096;ii++)chunkCache[index][ii]=0;
        dis.close();
      } catch (Exception e) {
        System.out.println("data io error: " + e.getMessage());
      }
    }
    return chunkCache[index][position&0xfff];
  }
  
  /**
   * Same record walk as drawGlyph, but returns only the width, or 0 when the char has no record.
   */
  private int glyphWidth(char ch) {
    if (useCustomFont) {
      return customFont.charWidth(ch);
    }
    int i = 0;
    int bucket=ch&0xf;
    for (; i < glyphTable[bucket].length - 1; i += glyphTable[bucket][i] + 1) {
      if (glyphTable[bucket][i++] == ch) {
        return glyphTable[bucket][i];
      }
    }
    return 0;
  }

  /**
   * Synchronized with postEvent on this object, so event and argument are always copied as one
   * pair.
   */
  private synchronized int takeEvent() {
    currentEvent= pendingEvent;
    currentArg= pendingArg;
    pendingEvent= 0;
    return  currentEvent;
  }

  /**
   * Adds this session's seconds to the saved total and formats it, so 3725 s gives "01:02:05".
   */
  private String readingTime() {
    int totalSec = readingSecondsBefore
        + (int) ((System.currentTimeMillis() - sessionStart) / 1000);
    String s = "";
    s += pad2(totalSec / 3600);  
    totalSec %= 3600;
    s += ":";
    s += pad2(totalSec / 60);
    s += ":";
    s += pad2(totalSec % 60);
    return s;
  }

  /**
   * loadInt's fallback of 3 is neither 0 nor 1, so a missing or unreadable record yields defvalue.
   */
  private boolean loadBool(int id, boolean defvalue) {
    int lb = loadInt(id, 3);
    switch (lb) {
      case 0:
        return false;
      case 1:
        return true;
      default:
        return defvalue;
    }
  }

  private int loadInt(int id, int defvalue) {
    try {
      return Integer.parseInt(loadString(id, Integer.toString(defvalue)));
    } catch (Exception nfe) {
    
    }
    return defvalue;
  }

  /**
   * Records hold two bytes per char, high byte first, as saveString writes them. A record of one
   * zero char is how saveString stores null, so it reads back as defvalue, as do an empty record
   * and an id the store does not have.
   */
  private String loadString(int id, String defvalue) {
    try {
      byte[] buff = recordStore.getRecord(id);
      if (buff == null || buff.length < 1) {
        return defvalue;
      }
      int len = buff.length >> 1;
      char[] s = new char[len];
      for (int i = 0; i < len; i++) {
        int b1 = buff [i << 1] & 0xff;
        int b2 = buff [(i << 1) + 1] & 0xff;
        s[i] = (char) ((b1 << 8) | b2);
      }
      if (len == 1 && s[0] == 0) {
        return defvalue;
      }
      return new String(s);
    } catch (RecordStoreException e) {
      return defvalue;
    }
  }

  private boolean isVisibleChar(char ch) {
    if (ch > ' ') {
      return true;
    }
    return false;
  }

  private boolean isNewline(char ch) {
    if (ch == '\n') {
      return true;
    }
    return false;
  }

  /**
   * Break chars are any whitespace or control char, '.' and ','; lineLength wraps after the last
   * one it saw.
   */
  private boolean isBreakChar(char ch) {
    if ((ch <= ' ') || (ch == '.') || (ch == ',')) {
      return true;
    }
    return false;
  }

  /**
   * 0x0590 to 0x07FF covers Hebrew, Arabic and neighbouring right-to-left scripts; one such char
   * makes lineLength mark the whole line right-to-left.
   */
  private boolean isRtlChar(char ch) {
    if (ch >= 0x0590 && ch <= 0x07ff) {
      return true;
    }
    return false;
  }

  private boolean isSpace(char c){return c<=' ';}

  /**
   * Returns how many chars of a line fit in width pixels, reading forward from position or
   * backward from it. A result of -3 means a picture starts there: a picture is stored as three
   * chars, char 1, a descriptor and char 2, and drawPage consumes all three. Also sets rtlLine for
   * the line just measured.
   */
  private int lineLength(int position, boolean forward, int width) {
    int i = 0, n = 0, w = 1, lastSpacePos = -1;
    // n is the usable width, 4 pixels short of width, and w starts at 1. With width 100, 6-pixel
    // glyphs, spacing 0 and no break char, the 16th char brings w to 97, so 15 chars are returned.
    n = width- 4;
    rtlLine=false;
    if (forward) {
      for (i = position; i < bookSize; i++) {
        char ch = bookChar(i);
        // A picture marker later in the text ends the line just before it.
        if (ch == '\1') {
          if (i == position) return -3;
          return i - position;
        }
        rtlLine |= isRtlChar(ch);
        // A newline ends the line and is counted in it.
        if (isNewline(ch)) {
          return i - position + 1;
        }
        if (isBreakChar(ch)) {
          lastSpacePos = i;
        }
        w += glyphWidth(ch) + charSpacing;
        if (w >= n) {
          // With wordWrap the line ends just after the last break char. When there is none after
          // the start, or wordWrap is off, the char that overflowed starts the next line.
          if(wordWrap){
            if (lastSpacePos>position) {
              return lastSpacePos - position + 1;
            }
            else
            {
            return i - position;
          }}
          else
          {
          return i - position;
        }
        }
      }
      return bookSize - position;
    } else {
      // Backward mirror of the loop above: char 2 ends the line, a newline ends it unless it is
      // the char at position itself, and reaching the book's start returns position.
      for (i = position; i >= 0; i--) {
        char ch = bookChar(i);
        if (ch == '\2') {
          if (i == position) return -3;
          return position - i;
        }
        rtlLine |= isRtlChar(ch);
        if (isNewline(ch)) {
          if (i != position) {
            return position - i;
          }
        } else if (isBreakChar(ch)) {
          lastSpacePos = i;
        }
        w += glyphWidth(ch) + charSpacing;
        if (w >= n) {
          // With wordWrap the cut moves forward from the last break char to the first visible
          // char, so the line starts on a word.
          if(wordWrap) {
          if (lastSpacePos >= i) {
             for (int ii=lastSpacePos;ii<position;ii++){
             if (!isBreakChar(bookChar(ii)))return position - ii;}
             return position - i;
          } else {
            return position - i;
          }
          }
          else
           {
            return position - i;
           }
        }
      }
      return position;
    }
  }

  /**
   * Creates commands and buffers, then reads cfg.dat in a fixed order: book size, spacings, wrap
   * and rotate flags, six colour values, four length-prefixed strings and the contents entries. A
   * failed read keeps whatever was read before it, and a size of 0 or less becomes 8000. loadState
   * then replaces the settings with saved ones, and the cfg.dat colours serve as its defaults.
   */
  private void loadConfig() {
    cancelCommand = new Command("Cancel", Command.CANCEL, 90);
    applyCommand = new Command("Apply", Command.OK, 20);
    goCommand = new Command("GoTo", Command.OK, 20);
    selectCommand = new Command("Select", Command.OK, 20);
    okCommand = new Command("Ok", Command.CANCEL, 20);
    menuCommand = new Command("Menu", Command.HELP, 10);
    choiceGroups = new ChoiceGroup[10];
    textFields = new TextField[10];
    gauges = new Gauge[10];
    bookmarkPositions = new int[bookmarkCount];
    bookmarkNames = new String[bookmarkCount];
    bgRed=255;bgGreen=255;bgBlue=255;
    fgRed=0;fgGreen=0;fgBlue=0;
    fontType=1;
    glyphTable=new int[16][];
    chunkIds=new int[4];
    // -1 marks every cache slot empty, since chunk ids start at 0.
    for (int i=0;i<chunkIds.length;i++)chunkIds[i]=-1;
    chunkCache=new char[4][4096];
    contentsPositions=null;
    try {
      resourceIn = getClass().getResourceAsStream("/cfg.dat");
      dataIn = new DataInputStream(resourceIn);
      bookSize = dataIn.readInt();
      lineSpacing = dataIn.readInt();
      charSpacing = dataIn.readInt();
      wordWrap = dataIn.readInt()!=0;
      rotate = dataIn.readInt() != 0;
      bgRed = dataIn.readInt();
      bgGreen = dataIn.readInt();
      bgBlue = dataIn.readInt();
      fgRed = dataIn.readInt();
      fgGreen = dataIn.readInt();
      fgBlue = dataIn.readInt();
      bookName=readString(dataIn);
      fontDetails = readString(dataIn);
      makerDetails = readString(dataIn);
      version = readString(dataIn);
      int ccount = dataIn.readInt();
      if(ccount>0){
        contentsPositions=new int[ccount];
        for (int ii = 0; ii < ccount; ii++) {
          contentsPositions[ii] = dataIn.readInt();
        }
      }
      dataIn.close();
    }catch (Exception e) {}
    if (bookSize <= 0) {
      bookSize = 8000;
    }
    try{pointImage=Image.createImage("/point.png");}catch(Exception _ex){}
    // The store must hold at least 40 records before loadState and saveState, which address
    // records 1 to 29 by id.
    openStore(40);
    loadState();
    loadFont();
    openCount++;
    searchFromStart = true;
  }

  /**
   * Fills the screen and records its clip size, which later sizes backBuffer and the page layout.
   */
  private void fillBackground(Graphics g, int color) {
    clipWidth= g.getClipWidth();
    clipHeight= g.getClipHeight();
    g.setColor(color);
    g.fillRect(0, 0, clipWidth, clipHeight);
  }

  /**
   * Called by the canvas. The first switch folds each key into one code: digits and star pass
   * through; up or left becomes star (page back); down or right becomes pound (page forward); fire
   * becomes 8 (menu). The listed negative codes become star when their game action is UP and 8
   * otherwise. Codes 21 and 22 become 8 on MIDP 2 and are ignored otherwise.
   */
  public synchronized void keyPressed(int keyCode, int gameAction) {
    lastInputTime = System.currentTimeMillis();
    // Set even when the key is otherwise ignored, so a key press during the splash ends
    // EVENT_INIT's wait early.
    keyPressedFlag = true;
    if (state != 3) {
      return;
    }
    if (!ready) {
      return;
    }
    // Key code 8 stands for the menu key
    switch (keyCode) {
      case Canvas.KEY_STAR:
      case Canvas.KEY_NUM0:
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM5:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM8:
      case Canvas.KEY_NUM9:
        break;
      case 21:
      case 22:
      if(!isMidp2)return;
      keyCode=8;
      break;
      case -11:
      case -10:
      case -7:
      case -6:
      case -1:
      if(gameAction==Canvas.UP)keyCode=Canvas.KEY_STAR;else
      keyCode=8;
      break;
      default:
        switch(gameAction){
          case Canvas.LEFT :
            keyCode = Canvas.KEY_STAR;
            break;
          case Canvas.DOWN :
            keyCode = Canvas.KEY_POUND;
            break;
          case Canvas.UP :
            keyCode = Canvas.KEY_STAR;
            break;
          case Canvas.RIGHT:
            keyCode = Canvas.KEY_POUND;
            break;
          case Canvas.FIRE:
            keyCode = 8;
            break;
        }
        break;
    }
    // Star pages back; pound and every key left unmapped fall to default and page forward.
    switch (keyCode) {
      case Canvas.KEY_STAR:
        autoScroll= false;
        postEvent(EVENT_SCROLL, 0);
        break;
      case Canvas.KEY_NUM0:
        autoScroll= false;
        showDateTime();
        return;
      case Canvas.KEY_NUM1:
        showAutoscroll();
        return;
      case Canvas.KEY_NUM2:
        showDisplaySetup();
        return;
      case Canvas.KEY_NUM3:
        showBacklight();
        return;
      case Canvas.KEY_NUM4:
        showNavigator();
        return;
      case Canvas.KEY_NUM5:
        addBookmark(false);
        return;
      case Canvas.KEY_NUM6:
        showBookmarks();
        return;
      case Canvas.KEY_NUM7:
        // Key 7 cycles fontType from 0 to 12; after 12 it wraps to 0, the bundled bitmap font.
        fontType++;
        if(fontType>12)fontType=0;
        loadFont();
        postEvent(EVENT_GOTO, position);
        return;
      case Canvas.KEY_NUM8:
        autoScroll= false;
        showSearch();
        return;
      case Canvas.KEY_NUM9:
        if (searchText != null && searchText.length() > 0) {
          autoScroll= false;
          // Search again starts one char after the page start, so a match already shown at the top
          // is skipped.
          postEvent(EVENT_SEARCH, position + 1);
          showSearching(position + 1);
        }
        return;
      case 8:
        showMenu();
        return;
      default:
        autoScroll= false;
        postEvent(EVENT_NEXT_SCREEN, 0);
        break;
    }
  }

  /**
   * Reads records in exactly the order saveState writes them, so a new setting must go in at the
   * same place in both. Each missing or unreadable record falls back to the given default.
   */
  private void loadState() {
    int c = 1;
    openCount= loadInt(c++, 0);
    for (int i = 0; i < bookmarkCount; i++) {
      bookmarkPositions[i] = loadInt(c++, 0);
      bookmarkNames[i] = loadString(c++, "");
    }
    backlightMode=loadInt(c++, 1);
    backlightBrightness =loadInt(c++, 100);
    rotate = loadBool(c++, false);
    wordWrap = loadBool(c++, true);
    lineSpacing = loadInt(c++, 1);
    charSpacing = loadInt(c++, 0);
    bgRed = loadInt(c++, bgRed);
    bgGreen = loadInt(c++, bgGreen);
    bgBlue = loadInt(c++, bgBlue);
    fgRed = loadInt(c++, fgRed);
    fgGreen = loadInt(c++, fgGreen);
    fgBlue = loadInt(c++, fgBlue);
    autoScroll= loadBool(c++, false);
    scrollDelay = loadInt(c++, 3);
    openCount = loadInt(c++, 0);
    readingSecondsBefore = loadInt(c++, 0);
    searchText = loadString(c++, null);
    fontType = loadInt(c++, 0);
  }

  /**
   * Draws the picture whose descriptor is the char after p going forward, or before p going
   * backward, and returns how many line slots it fills, or 0 if anything throws. The descriptor's
   * top four bits pick the file type and its low twelve bits the number, so 0x2005 loads
   * /pic5.png. A height of 50 in 12-pixel slots takes 5 slots, and sh2 = (60 - 50) / 2 = 5 centres
   * the image in them.
   */
  private int drawPicture(Graphics g, int x, int y, int slotSize, boolean forward, int p) {
    char descriptor=0;
    Image image=null;
    if (forward) {
      descriptor=bookChar(p + 1);
    } 
    else 
    {
      descriptor=bookChar(p - 1);
    }
    try{
    String extension="";
    switch(descriptor>>12&0xf){
      case 1:extension=".jpg";break;
      case 2:extension=".png";break;
      case 3:extension=".gif";break;
      case 4:extension=".bmp";break;
    }
    image=Image.createImage("/pic"+(descriptor&0xfff)+extension);
    if(image==null)image=Image.createImage(slotSize,slotSize);
    int n;
    if(!rotate){
      int nx=image.getWidth();
      // Centred across the width, or placed at x = 1 when wider than the screen.
      if(nx<clipWidth)nx=(clipWidth-nx)>>1;else nx=1;
      int sh=image.getHeight();n=sh/slotSize;
      if(sh%slotSize>0)n++;int sh2=((n*slotSize)-sh)>>1;
      if(forward){
        // Going backward, y is the bottom slot, so the image moves up by its height before it is
        // drawn.
        if((y+sh)<clipHeight)y+=sh2;
      }else{if((y-sh)>slotSize)y=y-sh+slotSize-sh2;else y=y-sh+slotSize;}
      g.drawImage(image,nx,y,Graphics.LEFT|Graphics.TOP);
    }else{
      // MIDP 2 turns the image with drawRegion. Otherwise it is drawn unturned, and its width
      // counts as its extent across lines.
      if(isMidp2){
        int nx=image.getWidth();
        if(nx<clipHeight)nx=(clipHeight-nx)>>1;else nx=1;
        int sh=image.getHeight();n=sh/slotSize;
        if(sh%slotSize>0)n++;int sh2=((n*slotSize)-sh)>>1;
        if(forward){if((x-sh)>slotSize)x-=sh2;}else
        {if((x+sh)<clipWidth)x=x+sh-slotSize+sh2;else x=x+sh-slotSize;}
        g.drawRegion(image,0,0,image.getWidth(),image.getHeight(),
                     Sprite.TRANS_MIRROR_ROT90,x,nx,Graphics.TOP|Graphics.RIGHT);
      }else{
        int nx=image.getHeight();
        if(nx<clipHeight)nx=(clipHeight-nx)>>1;else nx=1;
        int sh=image.getWidth();n=sh/slotSize;
        if(sh%slotSize>0)n++;int sh2=((n*slotSize)-sh)>>1;
        if(forward){if((x-sh)>slotSize)x-=sh2;}else
        {if((x+sh)<clipWidth)x=x+sh-slotSize+sh2;else x=x+sh-slotSize;}
        g.drawImage(image,x,nx,Graphics.TOP|Graphics.RIGHT);
      }
    }

    return n;
    }catch(Exception e){}
    return 0;
  }

  /**
   * Opens or creates the "book" store and appends placeholder records (saveString with id -1)
   * until there are initialSize, so setRecord can address ids 1 to initialSize.
   */
  private void openStore(int initialSize) {
    try {
      recordStore = RecordStore.openRecordStore("book", true);
      int size = recordStore.getNumRecords();
      if (size < initialSize) {
        for (int i = size; i < initialSize; i++) {
          saveString(-1, null);
        }
      }
    } catch (RecordStoreException rsex) {
    
    }
  }

  /**
   * Runs on the UI thread and paints according to state; lastState tells waitForState which state
   * was painted last.
   */
  public synchronized void paint(Graphics g) {
    try{
    switch (state) {
    
      case 0:
        fillBackground(g, 0);
        break;
      case STATE_WHITE:
        if(isMidp2)canvasInit.setScreenMode(true);
        fillBackground(g, 0xffffff);
        break;
      case 2:
        drawSplash(g);
        break;
      default:
        drawBackBuffer(g);
        break;
    }
    lastState=state;
    }catch(Exception e){showFatalError(new String[]{
      "paint ",e.getClass().toString()
    });}
  }

  public void pauseApp() {
  
  }

  /**
   * Synchronized with takeEvent; a new post replaces one the worker has not taken yet.
   */
  private synchronized void postEvent(int event, int arg) {
    pendingEvent= event;
    pendingArg= arg;
  }

  /**
   * Reads the next int of the bundled font, which is split into resources of 2048 ints each. Mode
   * 0 restarts at int 0, mode 1 continues, and any other mode closes the stream and returns -1.
   * The 2049th int opens /font1.dat.
   */
  private int readFontInt(int mode) throws IOException {
    switch (mode) {
      case 0:
        fontPos = 0;
        fontChunk = -1;
        break;
      case 1:
        break;
      default:
        dataIn.close();
        return -1;
    }
    int bn = fontPos >> 11;
    if (bn != fontChunk) {
      if (fontChunk >= 0) dataIn.close();
      fontChunk= bn;
      resourceIn = getClass().getResourceAsStream("/font" + bn + ".dat");
      dataIn = new DataInputStream(resourceIn);
    }
    fontPos += 1;
    return dataIn.readInt();
  }

  /**
   * Strings in cfg.dat are an int length followed by that many two-byte chars.
   */
  private String readString(DataInputStream dis) throws IOException {
    int len= dis.readInt();
    char chars[]= new char[len];
    for (int i= 0; i < len; i ++) {
      chars[i]= dis.readChar();
    }
    return new String(chars);
  }

  // Main event dispatching loop
  public void run() {
    // Shows white, then the splash, each time waiting up to 2 s for paint to catch up, then takes
    // one event per pass. It returns on the first tick after destroyApp sets STATE_EXIT, and any
    // exception ends it with a fatal error naming the event.
    int event=-1;
    try{
    boolean lightsWork=true;
    sleep(200);
      state = STATE_WHITE;
    waitForState(STATE_WHITE);
      state = 2;
    waitForState(2);
    while (worker.isAlive()) {
      event=takeEvent();
      switch (event) {
        case EVENT_SEARCH:
          // currentArg is 0, position or position + 1, depending on which code posted the search.
          int found = findText(currentArg, searchText);
          if (found == -1) {
            // The back buffer holds the prefetched next page, and Ok returns to the current one.
            pageAdvance=drawPage(backBuffer.getGraphics(),position,true);
            if (searchCancelled) {
              searchingForm.setTitle("Cancelled");
            } else {
              searchingForm.setTitle("Not Found");
              gauges[0].setValue(bookSize-1);
            }
            searchingForm.removeCommand(cancelCommand);
            searchingForm.addCommand(okCommand);
            continue;}
          // A match becomes the new page start.
          position=found;pageAdvance=drawPage(backBuffer.getGraphics(),position,true);
          repaintAndWait();
          continue;
        case EVENT_SCROLL:
          // At the start there is no earlier page, so page 0 is drawn forward and the subtraction
          // below clamps back to 0. Otherwise the page ending at position is drawn backward, and
          // its length gives the new start.
          if (position<=0) {
            position=0;
            pageAdvance = drawPage(backBuffer.getGraphics(), position, true);
          }
          else{
            pageAdvance = drawPage(backBuffer.getGraphics(), position, false);
          }
          position -= pageAdvance;
          if(position<0)position=0;
          repaintAndWait();
          continue;
        case EVENT_TICK:
          sleep(100);
          if (state == STATE_EXIT) {
            return;
            
          }
          long now=System.currentTimeMillis();
          // Autoscroll turns the page once scrollDelay seconds have passed since the last page was
          // shown, because repaintAndWait resets lastTickTime; with scrollDelay 3 that is 3000 ms.
          if (autoScroll&& ready&&(lastTickTime + (scrollDelay* 1000))<now) {postEvent(EVENT_NEXT_SCREEN,0);lastTickTime=now;}
          if (nokiaDevice&&lightsWork){try
          {int brightness=0;
          // Mode 0 is off and mode 1 always on. Mode k ≥ 2 keeps the light on for 10·(k-1) s after
          // the last input, so mode 3 gives 20 s. The light stays on while autoscrolling. After
          // the first failure, lightsWork stops further attempts.
          switch(backlightMode){
            case 1:brightness=backlightBrightness;break;
            default:
            if(autoScroll){brightness=backlightBrightness;break;}
            if((lastInputTime+(10000*(backlightMode-1)))>=now
            )brightness=backlightBrightness;break;
          }
            canvasInit.setLight(brightness);
          }catch(Throwable bee){lightsWork=false;}}
          continue;
        case EVENT_INIT:
          loadConfig();
          // The splash stays up to 2 s, less if a key is pressed.
          for(int j=0;j<10;j++){
          sleep(200);if(keyPressedFlag)break;}
          // Sized from the clip that the last paint recorded.
          backBuffer = Image.createImage(clipWidth, clipHeight);
          sessionStart=System.currentTimeMillis();
          state = 3;
          splashImage=null;
          // Only a TBookCanvas on a device without MIDP 2 gets the Menu command and this listener.
          if (!isMidp2&&!nokiaDevice) {
            canvas .addCommand(menuCommand);canvas.setCommandListener(this);
          }
          // Falls through to EVENT_GOTO and resumes at bookmark slot 0, which destroyApp fills on
          // exit.
          currentArg = bookmarkPositions[0];
        case EVENT_GOTO:
          position = currentArg;
          // A target at or past the end shows the last page: with bookSize 8000, the page ending
          // at 7999 is drawn backward and position moves to its start.
          if (position >= bookSize) {
            position = bookSize - 1;
            pageAdvance = drawPage(backBuffer.getGraphics(), position, false);
            position -= pageAdvance;
          } else {
            pageAdvance = drawPage(backBuffer.getGraphics(), position, true);
          }
          repaintAndWait();
          continue;
        // The prefetched page becomes current, then the case falls through so it is shown.
        case EVENT_NEXT_SCREEN:
          position=nextPosition;
          pageAdvance=nextAdvance;
        case EVENT_REFRESH:
             repaintAndWait();
          continue;
     // Redraws the current page into backBuffer without showing it. showForm posts this, so
     // closing a form shows the current page rather than the prefetched next one.
     case EVENT_REPAINT:
          pageAdvance = drawPage(backBuffer.getGraphics(), position, true);
    continue;     
      default:
          continue;
      }
    }
    }catch(Exception e){showFatalError(new String[]{
      "run "+event,e.getClass()+" "+e.getMessage()
    });}
  }

  /**
   * Writes every setting in the order loadState reads them; the reading time saved is the previous
   * total plus this session.
   */
  private void saveState() {
    int c = 1;
    saveInt(c++, openCount + 1);
    for (int i = 0; i < bookmarkCount; i++) {
      saveInt(c++, bookmarkPositions[i]);
      saveString(c++, bookmarkNames[i]);
    }
    saveInt(c++,backlightMode);
    saveInt(c++, backlightBrightness );
    saveBool(c++, rotate);
    saveBool(c++, wordWrap);
    saveInt(c++, lineSpacing);
    saveInt(c++, charSpacing);
    saveInt(c++, bgRed);
    saveInt(c++, bgGreen);
    saveInt(c++, bgBlue);
    saveInt(c++, fgRed);
    saveInt(c++, fgGreen);
    saveInt(c++, fgBlue);
    saveBool(c++, autoScroll);
    saveInt(c++, scrollDelay);
    saveInt(c++, openCount);
    saveInt(c++, readingSecondsBefore
        + (int) ((System.currentTimeMillis() - sessionStart) / 1000));
    saveString(c++, searchText);
    saveInt(c++, fontType);
  }

  /**
   * Scans from sp for token and returns the index where it starts, or -1. Without matchCase both
   * sides are lowercased. It gives up with -1 when the token would run past the end, or once
   * searchCancelled is set, which it checks on each char it scans; the gauge moves every 1024
   * chars.
   */
  private int findText(int sp, String token) {
    if (token==null||token.length()<=0) {
      return -1;
    }
    int cnt = 0;
    try {
      Thread.sleep(200);
    } catch (Exception iex) {
    
    }
    if (!matchCase) {
      token = token.toLowerCase();
    }
    char ch1 = token.charAt(0);
    int len2 = token.length();
    for (int i = sp; i < bookSize; i++) {
      char ch = bookChar(i);
      if (!matchCase) {
        ch = Character.toLowerCase(ch);
      }
      if (ch == ch1) {
        boolean flag = true;
        if(len2>bookSize-i)return -1;
        for (int ii = 1; ii < len2; ii++) {
          ch = bookChar(i+ii);
          if (!matchCase) {
            ch = Character.toLowerCase(ch);
          }
          if (ch != token.charAt(ii)) {
            flag = false;
            break;
          }
        }
        if (flag) {
          return i;
        }
      }
      cnt++;
      if ((cnt&1023)==0)gauges[0].setValue(i);
      if (searchCancelled) {
        return -1;
      }
    }
    return -1;
  }

  /**
   * fontType 1 to 12 picks a system font from fontPresets: 4 uses the triple at index 9, system
   * bold medium. Any other type, or any type while rotated, loads the bundled bitmap font. If that
   * load throws, fontType 1 and upright text are forced, and the system-font branch ends the
   * recursion.
   */
  private void loadFont() {
    if (fontType>=1&&fontType<=12&&!rotate) {
      int i=(fontType-1)*3;
      customFont=Font.getFont(fontPresets[i],fontPresets[i+1],fontPresets[i+2]);
      lineHeight = customFont.getHeight();
      useCustomFont = true;
    } else {
      useCustomFont = false;
      try {
        lineHeight= readFontInt(0);
        // The bitmap font resource holds lineHeight, then for each of the 16 buckets a count and
        // that many ints.
        for (int i = 0; i < 16; i++) {
          int itc = readFontInt(1);
          glyphTable[i] = new int[itc];
          for (int j = 0; j < itc; j++) {
            glyphTable[i] [j] = readFontInt(1);
          }
        }
        // Mode 2 closes the last font stream.
        readFontInt(2);
      } catch (Throwable ie) {
        fontType=1;rotate=false;
        loadFont();  
      }
    }
  }

  private void saveBool(int id, boolean b) {
    if (b) {
      saveInt(id, 1);
    } else {
      saveInt(id, 0);
    }
  }

  private void saveInt(int id, int i) {
    saveString(id, Integer.toString(i));
  }

  /**
   * Stores each char as two bytes, high byte first. null is stored as a single zero char, which
   * loadString reads back as its default. An id of -1 appends a new record instead of overwriting
   * one.
   */
  private void saveString(int id, String s) {
    try {
      if (s == null) {
        s = new String(new char[]{0});
      }
      int len = s.length();
      byte[] buff = new byte[len << 1];
      for (int i = 0; i < len; i ++) {
        char ch = s.charAt(i);
        buff [i << 1] = (byte) ((ch >> 8) & 0xff);
        buff [(i << 1) + 1] = (byte) (ch & 0xff);
      }
      if (id < 0) {
        recordStore.addRecord(buff, 0, buff.length);
      } else {
        recordStore.setRecord(id, buff, 0, buff.length);
      }
    } catch (RecordStoreException e) {}
  }

  private void showAbout() {
    messageForm = new Form( "About" );
    messageForm.append(new StringItem("Version: ", "mjBookReader "
        + version + "  \n"));
    messageForm.append(pointImage);
    messageForm.append(new StringItem("Author: ",
        "Jane Doe, 2003-2007  \n"));
    messageForm.append(new StringItem("WWW: ", "www.reader-app.example  \n"));
    messageForm.append(new StringItem("Email: ", "info@reader-app.example  \n"));
    showForm(messageForm, DIALOG_OK);
  }

  /**
   * commandAction reads choiceGroups[0] and textFields[0] back when Apply is chosen.
   */
  private void showAutoscroll() {
    autoScrollForm = new Form( "Autoscrolling");
    choiceGroups[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    choiceGroups[0].append("Autoscrolling", null);
    choiceGroups[0].setSelectedIndex(0, autoScroll);
    autoScrollForm.append(choiceGroups[0]);
    textFields[0] = new TextField("Delay", Integer.toString(scrollDelay),
        4, TextField.NUMERIC);
    autoScrollForm.append(textFields[0]);
    showForm(autoScrollForm, DIALOG_APPLY);
  }

  /**
   * Lists only slots with a position above 0, each as percent and label, so position 2500 of 10000
   * shows "25%, " and the label. GoTo is added only when something is listed.
   */
  private void showBookmarks() {
    bookmarksForm = new Form("BookMarks");
    choiceGroups[0] = new ChoiceGroup("Saved bookmarks",
                                      ChoiceGroup.EXCLUSIVE);
    int nm = 0;
    for (int i = 0; i < bookmarkCount; i++) {
      if (bookmarkPositions[i] > 0) {
        choiceGroups[0].append((bookmarkPositions[i] * 100 / bookSize) +
                            "%, " + bookmarkNames[i], null);nm++;
      }
    }
    if(nm>0)choiceGroups[0].setSelectedIndex(0, true);
    bookmarksForm.append(choiceGroups[0]);
    if (nm>0) bookmarksForm.addCommand(goCommand);
    bookmarksForm.addCommand(cancelCommand);
    showForm(bookmarksForm, 0);
  }

  /**
   * Numbers entries per level, and a chapter resets the section count, so the list reads Chapter
   * 1, Section 1, Section 2, Chapter 2, Section 1. Introduction entries get no number, and levels
   * beyond SECTION_NAMES are left out.
   */
  private void showContents() {
    int len=SECTION_NAMES.length,cc[]=new int[len];
    contentsList = new List("Contents", List.IMPLICIT);
    for (int i = 0; i < contentsPositions.length; i++) {
      int so=(contentsPositions[i]-1)&0xf;
      if(so>=len)continue;
      String s=SECTION_NAMES[so];
      if(so<len-1)cc[so+1]=0;
      if(so>0){cc[so]++;s+=" "+cc[so];}
      contentsList.append(s, null);
    }
    contentsList.addCommand(goCommand);
    contentsList.addCommand(cancelCommand);
    if(isMidp2)contentsList.setSelectCommand(goCommand);
    showForm(contentsList, 0);
  }

  /**
   * Each control sits at a fixed index of the shared arrays, where commandAction reads it back on
   * Apply, so the two must change together. The line-spacing choice uses lineSpacing as its index,
   * and the char-spacing choice uses charSpacing + 1.
   */
  private void showDisplaySetup() {
    displaySetupForm = new Form("Display setup");
    choiceGroups[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    choiceGroups[0].append("Rotate", null);
    choiceGroups[0].setSelectedIndex(0, rotate);
    displaySetupForm.append(choiceGroups[0]);
    choiceGroups[1] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    choiceGroups[1].append("Word wrap", null);
    choiceGroups[1].setSelectedIndex(0, wordWrap);
    displaySetupForm.append(choiceGroups[1]);
    choiceGroups[2] = new ChoiceGroup("Line spacing",
        ChoiceGroup.EXCLUSIVE);
    choiceGroups[2].append("-1", null);
    choiceGroups[2].append("0", null);
    choiceGroups[2].append("+1", null);
    choiceGroups[2].setSelectedIndex(lineSpacing, true);
    displaySetupForm.append(choiceGroups[2]);
    choiceGroups[3] = new ChoiceGroup("Char spacing",
        ChoiceGroup.EXCLUSIVE);
    choiceGroups[3].append("-1", null);
    choiceGroups[3].append("0", null);
    choiceGroups[3].append("+1", null);
    choiceGroups[3].setSelectedIndex(charSpacing+1, true);
    displaySetupForm.append(choiceGroups[3]);
    textFields[0]=new TextField("Font type (0-12)",Integer.toString(fontType),
                                2,TextField.NUMERIC);
    displaySetupForm.append(textFields[0]);
    gauges[0] = new Gauge("Back color (R)", true, 255, bgRed);
    displaySetupForm.append(gauges[0]);
    gauges[1] = new Gauge("Back color (G)", true, 255, bgGreen);
    displaySetupForm.append(gauges[1]);
    gauges[2] = new Gauge("Back color (B)", true, 255, bgBlue);
    displaySetupForm.append(gauges[2]);
    gauges[3] = new Gauge("Font color (R)", true, 255, fgRed);
    displaySetupForm.append(gauges[3]);
    gauges[4] = new Gauge("Font color (G)", true, 255, fgGreen);
    displaySetupForm.append(gauges[4]);
    gauges[5] = new Gauge("Font color (B)", true, 255, fgBlue);
    displaySetupForm.append(gauges[5]);
    showForm(displaySetupForm, DIALOG_APPLY);
  }

  /**
   * Replaces whatever is shown and clears ready, so keys are ignored from then on; its Exit
   * command is the only way on.
   */
  public void showFatalError(String[] messages) {
    messageForm = new Form("Fatal error");
    if (messages != null) {
      for (int i = 0; i < messages.length; i++) {
        messageForm.append(messages[i]);
      }
    }
    exitCommand = new Command("Exit", Command.EXIT, 10);
    messageForm.addCommand(exitCommand);
    messageForm.setCommandListener(this);
    ready= false;
    display.setCurrent(messageForm);
  }

  /**
   * DIALOG_APPLY adds Apply and Cancel, DIALOG_OK adds Ok, and any other value adds nothing. The
   * searching form gets no EVENT_REPAINT, because that post would overwrite the EVENT_SEARCH just
   * placed in the one-slot mailbox.
   */
  private void showForm(Displayable form, int eventId) {
    switch (eventId) {
      case DIALOG_APPLY:
        form.addCommand(applyCommand);
        form.addCommand(cancelCommand);
        break;
      case DIALOG_OK:
        form.addCommand(okCommand);
        break;

    }

    form.setCommandListener(this);
    ready= false;
    display.setCurrent(form);
    if(form!=searchingForm)postEvent(EVENT_REPAINT, 0);
  }

  private void showHelp() {
    messageForm = new Form("Help");
    int k=0;
    for (int i = 0; i < HELP_ITEMS.length >> 1; i ++) {
      messageForm.append(pointImage);
      messageForm.append(new StringItem(HELP_ITEMS [k++], HELP_ITEMS [k++] + "\n"));
    }
    showForm(messageForm, DIALOG_OK);
  }

  /**
   * The percentages divide by bookSize, which loadConfig keeps above 0. Performance is the number
   * of letters per second on the largest page drawn: 1200 letters in 300 ms gives 4000.
   */
  private void showInfo() {
    messageForm = new Form("Information");
    messageForm.append(pointImage);
    messageForm.append(new StringItem("Book details: ",
        bookName + "  \n"));
    messageForm.append(pointImage);
    messageForm.append(new StringItem("Book statistics:  ",
        "Size " + bookSize + " byte(s)" +
        ", readed " + position * 100 / bookSize + "%" +
        ", total reading time "+readingTime()+
        ", book was opend " + openCount + " time(s)"+"  \n"));
    messageForm.append(pointImage);
    messageForm.append(new StringItem("Book maker details: ",
        makerDetails + "  \n"));
    messageForm.append(pointImage);
    messageForm.append(new StringItem("Font details: ", fontDetails + "  \n"));
    messageForm.append(pointImage);
    String pl="Max paint time "+ maxPaintTime+" ms, "+
    "max letters in screen "+maxLettersOnScreen;
    if (maxPaintTime != 0) {
      pl+=", perfomance "+(maxLettersOnScreen*1000/maxPaintTime)+" letters/sec";
    }
    messageForm.append(new StringItem("Statistics: ",pl));
    showForm(messageForm, DIALOG_OK);
  }

  /**
   * The list order gives the backlightMode value, so it must match the modes handled in run's
   * tick.
   */
  private void showBacklight() {
    if(nokiaDevice){
    backlightForm = new Form("BackLight setup");
    choiceGroups[0] = new ChoiceGroup("BackLight",
        ChoiceGroup.EXCLUSIVE);
    choiceGroups[0].append("Always off",null);
    choiceGroups[0].append("Always on",null);
    choiceGroups[0].append("10 sec", null);
    choiceGroups[0].append("20 sec", null);
    choiceGroups[0].append("30 sec", null);
    choiceGroups[0].append("40 sec", null);
    choiceGroups[0].setSelectedIndex(backlightMode, true);
    backlightForm.append(choiceGroups[0]);
    gauges[0] = new Gauge("Brightness (1-100%)", true, 100,backlightBrightness);
    backlightForm.append(gauges[0]);
    showForm(backlightForm, DIALOG_APPLY);}
    else
    {
     messageForm = new Form("BackLight setup");
     messageForm.append(
      new StringItem("Backlight control works on Nokia phones only"," ")
     );
     showForm(messageForm, DIALOG_OK);
    }
  }

  /**
   * menuOpenTime is set after the list is shown, which starts commandAction's 400 ms guard.
   */
  private void showMenu() {
    menuList = new List("Menu", List.IMPLICIT);
    for (int i = 0; i < MENU_ITEMS.length; i++) {
      menuList.append(MENU_ITEMS [i], null);
    }
    menuList.addCommand(selectCommand);
    menuList.addCommand(cancelCommand);
    if(isMidp2)menuList.setSelectCommand(selectCommand);
    showForm(menuList, 0);
    menuOpenTime = System.currentTimeMillis();
  }

  private void showNavigator() {
    navigatorForm = new Form("Navigator");
    choiceGroups[0] = new ChoiceGroup("Go to", ChoiceGroup.EXCLUSIVE);
    if(contentsPositions!=null)choiceGroups[0].append("Contents", null);
    choiceGroups[0].append("First page", null);
    choiceGroups[0].append("Last page", null);
    choiceGroups[0].append("Position (%)", null);
    choiceGroups[0].setSelectedIndex(0, true);
    navigatorForm.append(choiceGroups[0]);
    // Prefilled with the current percent, so position 2000 of 8000 shows 25.
    textFields[0] = new TextField(null,
        Integer.toString(position * 100 / bookSize), 5, TextField.NUMERIC);
    navigatorForm.append(textFields[0]);
    navigatorForm.addCommand(goCommand);
    navigatorForm.addCommand(cancelCommand);
    showForm(navigatorForm, 0);
  }

  /**
   * The gauge runs from 0 to bookSize - 1 and starts at sp; findText moves it as it scans.
   */
  private void showSearching(int sp) {
    searchingForm = new Form("Searching for");
    gauges[0] = new Gauge(searchText, false, bookSize-1, sp);
    searchingForm.append(gauges[0]);
    searchingForm.addCommand(cancelCommand);
    showForm(searchingForm, 0);
  }

  /**
   * Shows the canvas and blocks until paint has copied backBuffer and drawBackBuffer calls notify.
   * It then marks input ready, restarts the autoscroll timer and draws the next page into
   * backBuffer for EVENT_NEXT_SCREEN, returning that page's length.
   */
  private int repaintAndWait(){
    display.setCurrent(canvas);
    if(backBuffer==null)return 0;
    synchronized (backBuffer) {
    try
    {painted=true;canvas.repaint();backBuffer.wait();}catch(Exception e){}}
    lastTickTime=System.currentTimeMillis();
    ready=true;
    Graphics bg=backBuffer.getGraphics();
    nextPosition=position+pageAdvance;
    nextAdvance=drawPage(bg,nextPosition,true);
    return nextAdvance;
  }
  
  /**
   * Starts from the last search text and options.
   */
  private void showSearch() {
    searchForm = new Form( "Search");
    textFields[0]=new TextField("Find Text", searchText, 40, TextField.ANY);
    searchForm.append(textFields[0]);
    choiceGroups[0] = new ChoiceGroup("Search options", ChoiceGroup.MULTIPLE);
    choiceGroups[0].append("From start of book", null);
    choiceGroups[0].append("Match case", null);
    choiceGroups[0].setSelectedIndex(0, searchFromStart);
    choiceGroups[0].setSelectedIndex(1, matchCase);
    searchForm.append(choiceGroups[0]);
    showForm(searchForm, DIALOG_APPLY);
  }

  /**
   * Date as day.month.year and time as 24-hour hours:minutes:seconds; Calendar counts months from
   * 0, hence the + 1.
   */
  private void showDateTime(){
    Calendar cal = Calendar.getInstance();
    messageForm = new Form( "Date and Time");
    cal.setTime(new Date());
    String s=pad2(cal.get(Calendar.DATE));
    s+=".";s+=pad2(cal.get(Calendar.MONTH) + 1);
    s+="."; s+=cal.get(Calendar.YEAR);

    messageForm.append(new StringItem("Date: ", s+"\n"));
    s=pad2(cal.get(Calendar.HOUR_OF_DAY));
    s+=":";s+=pad2(cal.get(Calendar.MINUTE));
    s+=":";s+=pad2(cal.get(Calendar.SECOND));

    messageForm.append(new StringItem("Time: ", s+"\n"));
    messageForm.append(pointImage);
    messageForm.append(new StringItem("Total reading time: ",
                                      readingTime()+"\n"));
    messageForm.append(new StringItem("Book was opened: ",openCount+" time(s)\n"));
    showForm(messageForm, DIALOG_OK);
  }

  public void startApp() {
  
  }

  /**
   * XORs each stored value with its own index to rebuild a string.
   */
  private String buildText(short[] sc){
      char scc[]=new char[sc.length];
      for(int i=0;i<sc.length;i++){
        scc[i]=(char)((sc[i]^i)&0xffff);}
      return new String(scc);
  }

  /**
   * Repaints every 200 ms, at most ten times (2 s), until paint has recorded state s in lastState.
   */
  private void waitForState(int s){
    for(int i=0;i<10;i++){
    if(lastState==s)return;
    canvas.repaint();sleep(200);}
  }
}
