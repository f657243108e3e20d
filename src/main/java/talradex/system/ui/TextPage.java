/*
 * One colour run of a TextDialog, wrapped into lines that may start on the previous run's
 * unfinished last line. The constructor wraps the text and computes remaining, the room left on
 * its own last line, which the dialog passes into the next page. numberLines then assigns the
 * dialog-wide indexes that paint filters on.
 */
package talradex.system.ui;

import talradex.system.client.GameView;

import java.util.Vector;

final class TextPage  {
    ////////////////////////////////////////
    TextPage( TextDialog textDialog, int fontColor, String text, 
	      int remaining, 
	      int lastLineWidth, 
	      int maxWidth) 
    {
	this.color = fontColor;
	Vector paragraph = new Vector();
	String firstLine = null;
	// With at least one character of room left, the first line is wrapped into that room and the
	// rest is rewrapped at full width below; otherwise everything is wrapped at full width.
	if ( remaining >= charWidth ) {
	    GameView.wrapText(paragraph, text, remaining);
	    firstLine = (String)paragraph.elementAt(0);
	}
	else {
	    GameView.wrapText(paragraph, text, maxWidth - charWidth);
	}

	//wrap text and get lines
	if ( remaining < charWidth ) {
	    lines = new String[paragraph.size()];
	    paragraph.copyInto(lines);
	}
	else if ( paragraph.size() > 1 ) {
	    text = text.substring(firstLine.length(), text.length());
	    paragraph.removeAllElements();
	    paragraph.addElement(firstLine);
	    GameView.wrapText(paragraph, text, maxWidth - charWidth);
	    lines = new String[paragraph.size()];
	    paragraph.copyInto(lines);
	} else lines = new String[]{ firstLine };



	//calc. last line width and remaining;
	if ( text.length() > 0 && text.charAt(text.length()-1) == '\n' ) {
	    this.lastLineWidth = maxWidth;//表示下一个框要重新开始一行，不匀一行
	}
	else if ( lines.length == 1 ) {
	    // A single line continues the previous page's line, so its width adds to lastLineWidth.
	    this.lastLineWidth = GameView.textWidth(lines[lines.length-1]) + lastLineWidth;
	} else {
	    this.lastLineWidth = GameView.textWidth(lines[lines.length-1]);
	}
	// Example: maxWidth 200, charWidth 12 and lastLineWidth 150 give remaining 38. At 180 it would
	// be 8, under one character, so both reset to 0 and the next page starts a new line.
	this.remaining = maxWidth - this.lastLineWidth - charWidth;
	if ( this.remaining < charWidth ) {
	    this.remaining = 0;
	    this.lastLineWidth = 0;
	}
    }
    ////////////////////////////////////////
    public final String toString() {
	String retVal = lineIndexes[0] + ":" + lines[0];
	for ( int i = 1; i < lines.length; ++i )
	    retVal += "\n" + lineIndexes[i] + ":" + lines[i];
	retVal += " ";
	return retVal;
    }
    ////////////////////////////////////////
    final int numberLines(int lineIndex)
    {
	lineIndexes = new int[lines.length];
	for ( int j = 0 ; j < lines.length; ++j )
	    lineIndexes[j] = lineIndex++;
	if ( remaining == 0 ) return lineIndex;
	return lineIndex-1;
    }

    ////////////////////////////////////////
    String[] lines;
    int color;
    int lastLineWidth;
    int remaining;
    int[] lineIndexes;
    final int charWidth = GameView.textWidth("一");
}
