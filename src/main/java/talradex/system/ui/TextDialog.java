/*
 * Scrolling, word-wrapped text box drawn as a layer over the game screen. setText splits the text
 * into colour runs, each a TextPage whose lines get dialog-wide indexes, so that a run can
 * continue on the previous run's last line. paint draws only the lines indexed from firstLine to
 * firstLine + visibleLines - 1. It animates a scroll by shifting pixels over several frames before
 * stepping firstLine. onKey and the auto-scroll timer only raise the scrollDown or scrollUp flags,
 * so the text moves on later paint calls.
 */
package talradex.system.ui;

import talradex.system.client.GameView;
import talradex.system.client.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextDialog extends Widget {
    ////////////////////////////////////////
    public TextDialog(GameView canvas, int width, int height) {
	// Sized dialog with fullScreen left false, so paint draws a plain border and no hint images.
	this.gameCanvas = canvas;
	setSize(width, height);
    }
    ////////////////////////////////////////
    public TextDialog(GameView canvas) {
	this.gameCanvas = canvas;
	fullScreen = true;
	setSize(GameView.getScreenWidth(), GameView.getScreenHeight());
    }
    /**
     * With autoScroll on, paint centres two lines vertically and scrolls by itself every 2500 ms,
     * wrapping back to the top.
     */
    public final void setAutoScroll(boolean autoScroll) { this.autoScroll = autoScroll; }
    ////////////////////////////////////////
    public final void setTextIndented(String text, int numberLines, int indent)
    { this.indent = indent; setText(text, numberLines); }
    ////////////////////////////////////////
    public final void setText(String text, int numberLines)
    {
	// Markup: a '#' plus one colour letter opens a run that ends at the next '#', and text outside
	// runs uses the default colour. For "Hi #rred# end" the pages are "Hi " default, "red" in the
	// r colour and " end" default, each continuing where the previous page's last line stopped.
	// oriText keeps the full input for the fallback, because text is cut down as runs are
	// consumed.
	String oriText = new String(text);
	TextPage page = null; 
	int maxWidth = 0;
	if ( indent == 0 ) maxWidth = width - (offsetX >> 1);
	else maxWidth = (width - indent) - (offsetX >> 1);
	try {
	    if ( pages == null ) pages = new Vector();
	    else pages.removeAllElements();
	    visibleLines = numberLines;
	    // Example: with lineHeight 14, offsetY 8 and 5 lines, the height is 70 + 16 + 10 = 96. If
	    // that exceeds the screen, the height becomes the screen height and visibleLines shrinks
	    // to fit.
	    int dialogHeight = numberLines * lineHeight + offsetY * 2 + 10;
	    if ( dialogHeight > GameView.getScreenHeight() ) {
		dialogHeight = GameView.getScreenHeight();
		visibleLines = (dialogHeight - (offsetY * 2 + 2)) / lineHeight;
	    }
	    setSize(width, dialogHeight);

	    int startIndex;
	    int endIndex;

	    int fontColor;
	    try {
		// Each page gets the previous page's remaining and lastLineWidth so it continues on that
		// page's last line.
		for ( ;; ) {
		    if ( ( startIndex = text.indexOf('#') )  == -1 ) break;
		    // A "#" as the last character throws here, before the text ahead of it is added, so
		    // the whole rest is added once below as a default-colour page.
		    fontColor = colorOf( text.charAt(startIndex+1) );
		    if ( startIndex != 0 ) {
			page = new TextPage(this, 0x752337, text.substring(0, startIndex), 
					    (page == null ? 0 : page.remaining),
					    (page == null ? 0 : page.lastLineWidth), 
					    maxWidth );
			pages.addElement(page);
		    }
		    text = text.substring(startIndex+2, text.length());
		    // A missing closing '#' makes endIndex -1, so substring throws. By then text starts
		    // after the colour letter, so the rest is added below as one default-colour page
		    // without its marker.
		    endIndex = text.indexOf('#');
		    page = new TextPage(this, fontColor, text.substring(0, endIndex),
					(page == null ? 0 : page.remaining), 
					(page == null ? 0 : page.lastLineWidth), 
					maxWidth);
		    pages.addElement(page);
		    text = text.substring(endIndex+1, text.length());
		}
	    } catch ( Exception e ) {
		e.printStackTrace();
	    }


	    if ( text != null && text.length() > 0 ) {
		page = new TextPage(this, 0x752337, text,
				    (page == null ?  0 : page.remaining),
				    (page == null ?  0 : page.lastLineWidth), 
				    maxWidth );
		pages.addElement(page);
	    }

	    int lineIndex = 0; {
		for ( int i = 0; i < pages.size(); ++i ) {
		    page = (TextPage)pages.elementAt(i);
		    // Each page returns one less than its next index when its last line is shared.
		    // Example: a 2-line page with room left gets indexes 0 and 1 and returns 1, and a
		    // following 1-line page without room gets index 1 and returns 2, so lineCount is 2.
		    lineIndex = page.numberLines(lineIndex);
		}

		// A shared last line on the final page was not counted in the returned index, so it is
		// added here.
		if ( page != null && page.remaining > 0 ) lineIndex += 1;

		this.lineCount = lineIndex;
	    }
	} catch ( Exception e ) {
	    e.printStackTrace();
	    // fall back to the whole text as one plain page
	    pages = new Vector();
	    page = new TextPage(this, 0x752337, oriText, 0, 0, maxWidth);
	    pages.addElement(page);

	    int lineIndex = 0;
	    for ( int i = 0; i < pages.size(); ++i ) {
		page = (TextPage)pages.elementAt(i);
		lineIndex = page.numberLines(lineIndex);
	    }

	    if ( page != null && page.remaining > 0 ) lineIndex += 1;

	    this.lineCount = lineIndex;
	}

    }
    ////////////////////////////////////////
    private static int colorOf( char color) {
     // Only r, b and w select a colour; any other letter gives the default text colour.
     if ( color == 'r' ) return 0xff0000;
     else if ( color == 'b') return 0x00aaf1;
     else if ( color == 'w') return 0xffffff;
     return 0x752337;
    }
    ////////////////////////////////////////
    public final void onKey(int key) {
	// Only sets scroll flags for paint. Keys 2 and 16 scroll down while lines remain below the
	// window, and key 1 scrolls up while firstLine is above 0; keys that isRepeatKey flags are
	// ignored.
	if ( isRepeatKey( key ) ) return;
	if ( key == 2 || key == 16 ) {
	    if ( firstLine < lineCount - visibleLines )
		scrollDown = true;
	} else if ( key == 1 ) {
	    if ( firstLine > 0 )
		scrollUp = true;
	}
    }
    ////////////////////////////////////////
    public final boolean isAtEnd() {
	// True once the last line is inside the window, including when all the text fits at once.
	if ( firstLine >= lineCount - visibleLines ) return true;
	return false;
    }
    ////////////////////////////////////////
    public final void update() {
	// setText allocates a new Vector when it finds pages null.
	pages = null;
    }
    ////////////////////////////////////////////////////////////////////////
    public final boolean handlePointer(int x, int y)
    {
	// A tap inside the bounds writes key state 16, which DialogUtil reads as confirm and onKey as
	// scroll down; the method always returns false.
	if ( x >= posX && x <= posX + width && y >= posY && y <= posY + height )
	    gameCanvas.keyState = 16;
	return false;
    }
    ////////////////////////////////////////
    public final void paint(Graphics g) {
	if ( fullScreen ) drawRoundFrame(posX, posY, width, height, g);
	else drawPlainBorder(posX, posY, width, height, g);

	int startX = (indent == 0 ? posX + (offsetX + 4) : posX + offsetX + indent);  
	int startY = posY + offsetY + 6;
	int clipWidth = width - (offsetX + indent) - 2;
	int clipHeight = height - offsetY - 1;
	int pageCount = pages.size();
	int tempY = startY - scrollOffset;
	int tempX = startX;

	if ( autoScroll ) {
	    g.setClip(startX, startY + 4, clipWidth + offsetX + offsetX, height);
	    tempY = (posY + (((height+2) - GameView.fontHeight * 2) >> 1)) - scrollOffset;  
	    long currentTime = System.currentTimeMillis();
	    // currentPageSize still holds the line count of the last page drawn by the previous paint.
	    if ( currentPageSize > 2 && (currentTime - lastScrollTime > 2500) ) {
		scrollDown = true;
		lastScrollTime = currentTime;
	    }
	} else {
	    g.setClip(startX, startY, clipWidth + offsetX + offsetX, clipHeight);
	}

	for ( int i = 0; i < pageCount; ++i ) {
	    currentPage = (TextPage)pages.elementAt(i);
	    currentPageSize = currentPage.lineIndexes.length;
	    boolean endOfPage = false;
	    int preLineWidth = startX;

	    for ( int j = 0; j < currentPageSize; ++j) {
		if (currentPage.lineIndexes[j] >= firstLine &&
		    currentPage.lineIndexes[j] < firstLine + visibleLines )
		    {
			g.setColor(currentPage.color); 
			g.drawString(currentPage.lines[j], tempX, tempY, Graphics.TOP|Graphics.LEFT);
			preLineWidth = tempX;
			tempX = startX;
			tempY += lineHeight;
			endOfPage = true; 
		    }
	    }

	    // When this page's last line is shared, step back one line and start the next page just
	    // right of the text drawn there.
	    if ( endOfPage && currentPage.remaining > 0 ) {
		tempY -= lineHeight;
		tempX = preLineWidth + GameView.textWidth(currentPage.lines[currentPageSize-1]);
	    }
	}

	if (scrollDown) {
	    // scrollStep is fontHeight / 4, so with fontHeight 12 a one-line scroll takes four paints
	    // of 3 pixels before firstLine moves and the offset returns to 0.
	    scrollOffset += scrollStep;
	    if ( scrollOffset >= GameView.fontHeight ) {
		scrollOffset = 0;
		scrollDown = false;
		firstLine++;
		if ( autoScroll && firstLine > lineCount - 2 ) firstLine = 0;
	    }
	}
	else if (scrollUp) {
	    scrollOffset -= scrollStep;
	    if ( scrollOffset <= -GameView.fontHeight ) {
		scrollOffset = 0;
		scrollUp = false; 
		firstLine--;
	    }
	}

	// Resets the clip to the whole screen so the images below can draw outside the text area.
	g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
	if ( fullScreen && showHint )
	    g.drawImage(GameView.buttonImages[2], GameView.getScreenWidth()-1, 
	    		GameView.getScreenHeight()-1, Graphics.BOTTOM|Graphics.RIGHT);
	if ( fullScreen ) {
	    // frame cycles from 0 to 16, so the button sits 10 pixels up for frames 0–7 and 12 pixels
	    // up for frames 8–16.
	    if ( frame < 8 ) g.drawImage(GameView.buttonImages[6], posX + width - 30, posY + height - 10, Graphics.BOTTOM|Graphics.LEFT); 
	    else g.drawImage(GameView.buttonImages[6], posX + width - 30, posY + height -12, Graphics.BOTTOM|Graphics.LEFT); 
	}
	++frame;
	if ( frame > 16 ) frame = 0;

    }

    ////////////////////////////////////////
    GameView gameCanvas = null;
    /**
     * The font height plus 2 pixels of spacing; the dialog height, visibleLines and each drawn row
     * step use it.
     */
    final int lineHeight = GameView.fontHeight + 2;

    /**
     * visibleLines is the window size in lines, firstLine the index at its top and lineCount the
     * total set by setText.
     */
    int visibleLines
    ,firstLine
    ,lineCount;
    Vector pages = null;
    boolean fullScreen = false;
    public boolean showHint = false;
    boolean autoScroll;
    int currentPageSize;
    long lastScrollTime;
    int indent = 0;
    boolean scrollDown;
    boolean scrollUp;
    int scrollOffset;
    int scrollStep = GameView.fontHeight >> 2;
    TextPage currentPage = null;
    int frame;
}
