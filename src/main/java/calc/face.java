/*
 * Runs a keypad calculator screen on a MIDP Canvas. Number keys type characters from one of four
 * key pages into the current expression, and the = action evaluates that expression into an
 * answer. Each expression is kept twice in the parent Stud: str2 holds the text that is drawn, and
 * str1 holds the same text with a '_' marker before each operator, which is what get_ans and
 * get_num parse. Every editing method must update the cursor fields pos1, pos2, pos3 and cur
 * together, and paint redraws only the regions whose draw flags were set before repaint. raschet
 * checks brackets, evaluates through the mutually recursive get_ans and get_num, which share the
 * pos index, formats the answer and can turn it into a fraction; commandAction opens the secondary
 * forms and copies their results into the parent.
 */
package calc;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class face extends Canvas implements CommandListener {

	/**
	 * Glyph order of the font image: the character at index i (from 1 up) is drawn from glyph cell
	 * i-1, counted left to right in rows of 8 cells. ascii_ord starts its search at index 1, so '
	 * ' and every character not listed here map to the last cell.
	 */
	char[] ascii = new char[] {' ', '0','1','2','3','4','5','6','7','8','9','.', '/','-','*','+', '(', ')', 'q','v','s','c','t','x','n','g','d','!', 'V', 'Q', 'm', 
'i', 'o', 'a', 'p', 'b', 'E', 'R', 'X', 'W', 'Y', 'S', 'C', 'T', 'I', 'O', 'A'};
	/**
	 * Characters typed by the keypad, 12 per key page: on page level, key n (1 to 9, 10 for '*',
	 * 11 for '0') types keys.charAt(12*level+n-1). The last page has only 11 characters, so the
	 * highest reachable index, 46, stays inside the string.
	 */
	String keys="123456789.0Ks*/c+-t()qvKingo"+"x"+"mad"+"p"+"Q"+"VKSIWCObT"+"A"+"!XY";
	/**
	 * Letters that get_num treats as the start of a prefix function or a value. When one appears
	 * inside a numeric literal, it ends the literal there, and the two parts are multiplied. '('
	 * is included, so a bracket right after a number also multiplies.
	 */
	String pref="dvsctxbng"+"mi"+"oa"+"p"+"W"+"XY"+"ACTIO"+"S"+"(";
	/**
	 * The prefix letters whose get_num cases take no argument (pi, the kept answer and the two
	 * stored variables). Every one of them is also in pref.
	 */
	String pref2="p"+"WXY";
	Command enter = new Command(" = ", Command.OK, 0);
	Command del = new Command("DEL", Command.CANCEL, 0);
	Command sett = new Command("Settings", Command.ITEM, 1);
	Command xans = new Command("ANS -> X", Command.ITEM, 1);
	Command yans = new Command("ANS -> Y", Command.ITEM, 1);
	Command cnst = new Command("Constants", Command.ITEM, 1);
	Command number = new Command("Number Format", Command.ITEM, 1);
	Command clear = new Command("Clear", Command.ITEM, 1);
	Command about = new Command("About", Command.ITEM, 1);
	Command getans = new Command("ANS to text", Command.ITEM, 1);
	Command drobans = new Command("ANS to a b/c", Command.ITEM, 1);
	Command drobans2 = new Command("ANS to A/b", Command.ITEM, 1);
	Command exit = new Command("Exit", Command.ITEM, 1);
	/**
	 * ok confirms the number format form and ok2 the settings form; cancel closes every secondary
	 * screen and returns to disp_tmp.
	 */
	Command ok = new Command("OK", Command.OK, 2);
	Command ok2 = new Command("OK", Command.OK, 2);
	Command cancel = new Command("Cancel", Command.CANCEL, 2);
	boolean exiting = false;
	/**
	 * Overwrite mode: when true, a typed character replaces the one under the cursor. Cursor
	 * moves, deletes, history moves and addstr switch it off.
	 */
	boolean ins = false;
	/**
	 * Counts consecutive Left presses so that repeated presses move faster; any other cursor
	 * action resets it to 0. right does the same for Right.
	 */
	byte left;
	/**
	 * History slot being shown and edited, 0 to 8. Slot 0 is the one that Down empties to start a
	 * new line.
	 */
	byte his;
	byte right;
	Display disp;
	/**
	 * Screen to go back to when a form or list opened from commandAction is closed.
	 */
	Displayable disp_tmp;
	/**
	 * font holds every glyph in rows of 8 cells, each SYMBOL_WIDTH by SYMBOL_HEIGHT pixels; ideg
	 * and irad are the angle-mode icons.
	 */
	Image font,ideg,irad,levelImg;
	Image keyImg1, keyImg2, keyImg3, keyImg4, keyImg5, keyImg6, keyImg7,
	keyImg8, keyImg9, keyImg10, keyImg11, keyImg12, keyImg13, keyImg14,
	keyImg15, keyImg16, keyImg17, keyImg18, keyImg19, keyImg20, keyImg21, 
	keyImg22, keyImg23, keyImg24, keyImg25, keyImg26, keyImg27, keyImg28, 
	keyImg29, keyImg30, keyImg31, keyImg32, keyImg33, keyImg34, keyImg35, 
	keyImg36, keyImg37, keyImg38, keyImg39, keyImg40, keyImg41, keyImg42, 
	keyImg43, keyImg44;
	Image histImg1, histImg2, histImg3, histImg4, histImg5, histImg6, 
	histImg7, histImg8, histImg9;
	/**
	 * stroka and otvet are offscreen rows, one text line high and as wide as the canvas, for the
	 * expression and the answer. tmpi is a single glyph cell that string2Image uses to cut one
	 * glyph out of the font.
	 */
	Image x1, x0, y1, y0, stroka, otvet,tmpi;
	Graphics gstroka,gotvet,gtmp;
	/**
	 * Current key page, 0 to 3. '#' cycles it, and typing any character resets it to 0.
	 */
	int level;
	/**
	 * pos2 indexes str2 at the cursor. pos1 is the matching index in str1, and it sits on the '_'
	 * when the cursor is on an operator. pos3 is the first str2 character shown, and cur is the
	 * screen column. The editing methods keep pos2 = pos3 + cur.
	 */
	int pos1;
	int pos2;
	int pos3;
	int cur;
	Stud parent;
	/**
	 * Glyph cell size in pixels. The width also fixes the number of characters per line,
	 * getWidth()/8.
	 */
	static int SYMBOL_WIDTH = 8;
	static int SYMBOL_HEIGHT = 10;
        /**
         * Shared read position for get_ans and get_num. Every parse call advances it, and an error
         * moves it to the end of the string.
         */
        int pos;
        /**
         * Set by the parser on any failure and read by raschet after evaluation.
         */
        boolean error;
        /**
         * Partial-redraw requests for paint. A caller clears drawfull and sets only the flags for
         * the regions that changed, then calls repaint.
         */
        boolean drawkeyb,drawhis,drawstr,drawans,drawcur,drawfull;
        /**
         * Fraction mode for the next evaluation: 0 decimal, 1 mixed (a b/c), 2 improper (A/b).
         * raschet resets it to 0.
         */
        int todrob;
        ChoiceGroup frmt,degrad,dialb,nodialb,fireb,otv,punkty;
	List list;
        TextField prec, anstt;
        StringItem abt;
        /**
         * Scratch values shared by raschet, compare and mod. dif1 and dif2 are the ±0.000005
         * tolerance and are created on each call to raschet.
         */
        Real dif1,dif2,tmp,ans2,arg;
        /**
         * Decimal text of the last answer. It stays decimal even when ans shows a fraction, and it
         * is what the 'W' operand and the ANS -> X/Y commands read.
         */
        String rezerv;

	/**
	 * Draws the screen in horizontal bands: a 5-pixel black bar, the expression row at y 7, the
	 * answer row at y 22, an icon row at y 34 and a 3 by 4 key grid from y 47 plus one gap. Each
	 * band is drawn when its flag is set or drawfull is true.
	 */
	public void paint(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            // Grid geometry example: a 132 by 176 screen gives dist 2, vertdist 3, cell height
            // (176-48-12)/4 = 29 and cell width (132-8)/3 = 41, so three cells and four gaps fill
            // the width.
            int dist = w/48;
            int vertdist=(h-50)/40;
            int hh=(h-48-4*vertdist)/(4);
            int ww=(w-4*dist)/(3);
            int x=dist;
            int y=47+vertdist;
            if (drawfull == true) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, w, 5);
                g.setColor(255, 255, 255);
                g.fillRect(0, 21, w, 12);
                g.setColor(117, 117, 117);
                g.drawLine(0, 33, w, 33);
                g.drawRect(0, 19, w, 1);
                g.setColor(20, 131, 141);
                g.fillRect(0, 34, w, h);
                // The angle-mode icon goes at the right of the icon row; rad selects the radians
                // image.
                if (parent.rad ==true) {
                    g.drawImage(irad, w-dist-28, 34, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    g.drawImage(ideg, w-dist-28, 34, Graphics.TOP | Graphics.LEFT);
                }
                // The X and Y indicators are drawn lit only when px or py is non-empty and not
                // exactly "0".
                if ((parent.px.length() > 0)&&(parent.px.equals("0") == false)) {
                    g.drawImage(x1, w/2-12, 34, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    g.drawImage(x0, w/2-12, 34, Graphics.TOP | Graphics.LEFT);
                }
                if ((parent.py.length() > 0)&&(parent.py.equals("0") == false)) {
                    g.drawImage(y1, w/2, 34, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    g.drawImage(y0, w/2, 34, Graphics.TOP | Graphics.LEFT);
                }
                // Fills the twelve cell backgrounds row by row; after cells 2, 5 and 8 the
                // position wraps to the start of the next row.
                for(int i=0; i<12;i++) {
                    g.setColor(0,0,0);
                    g.drawRect(x, y, ww, hh);
                    g.setColor(0, 65, 84);
                    g.fillRect(x, y, ww, hh);
                    if((i==2)||(i==5)||(i==8)){
                        x=dist;
                        y=y+vertdist+hh;
                    }
                    else {
                          x=x+ww+dist;
                    }
                }
            }
            if((drawhis ==true)||(drawfull == true)) {
                // Picks one of nine history icons for slot his; a value outside 0 to 8 draws none.
                if (his == 0) {
                    g.drawImage(histImg1, dist, 34, Graphics.TOP | Graphics.LEFT);
                }
                else if (his == 1) {
                    g.drawImage(histImg2, dist, 34, Graphics.TOP | Graphics.LEFT);
                }
                else if (his == 2) {
                    g.drawImage(histImg3, dist, 34, Graphics.TOP | Graphics.LEFT);
                }
                else if (his == 3) {
                    g.drawImage(histImg4, dist, 34, Graphics.TOP | Graphics.LEFT);
                }
                else if (his == 4) {
                    g.drawImage(histImg5, dist, 34, Graphics.TOP | Graphics.LEFT);
                }
                else if (his == 5) {
                    g.drawImage(histImg6, dist, 34, Graphics.TOP | Graphics.LEFT);
                }
                else if (his == 6) {
                    g.drawImage(histImg7, dist, 34, Graphics.TOP | Graphics.LEFT);
                }
                else if (his == 7) {
                    g.drawImage(histImg8, dist, 34, Graphics.TOP | Graphics.LEFT);
                }
                else if (his== 8) {
                    g.drawImage(histImg9, dist, 34, Graphics.TOP | Graphics.LEFT);
                }
            }
            if((drawstr == true)||(drawfull == true)) {
                // The left scroll mark sits on the black top bar. White makes it visible when text
                // is hidden to the left (pos3 > 0), and black makes it vanish.
                if (pos3 > 0) {
                    g.setColor(255, 255, 255);
                }
                else {
                    g.setColor(0, 0, 0);
                }
                g.drawLine(3, 1, 3, 3);
                g.drawLine(2, 2, 2, 2);
                // The right mark shows when more characters remain from pos3 on than fit on a
                // line, e.g. 20 characters, pos3 2 and 16 columns give 18 > 16.
                if ((parent.str2[his].length()-pos3) > (w/SYMBOL_WIDTH)) {
                    g.setColor(255, 255, 255);
                }
                else {
                    g.setColor(0, 0, 0);
                }
                g.drawLine(w-3, 1, w-3, 3);
                g.drawLine(w-2, 2, w-2, 2);
                // Draws at most one screen width of characters from pos3 on. The second branch
                // takes the shorter tail, because substring would fail past the end of the string.
                if(pos3+w/SYMBOL_WIDTH < parent.str2[his].length()) {
                    string2Image(parent.str2[his].substring(pos3, pos3+w/SYMBOL_WIDTH), gstroka, false);
                    g.drawImage(stroka, 0, 7, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    string2Image(parent.str2[his].substring(pos3, parent.str2[his].length()), gstroka, false);
                    g.drawImage(stroka, 0, 7, Graphics.TOP | Graphics.LEFT);
                }
            }
            if ((drawcur == true)||(drawfull==true)) {
                // Whitens the pixel rows just above and below the text to erase the previous
                // cursor before drawing it again at column cur.
                g.setColor(255 , 255, 255);
                g.drawRect(0, 5, w, 1);
                g.drawRect(0, 17, w, 1);
                g.setColor(0,0,0);
                // Outside overwrite mode the cursor is an underline; in overwrite mode two short
                // bars mark the top and bottom of the cell.
                if(ins == false) {
                    g.drawLine(cur*SYMBOL_WIDTH, 18, cur*SYMBOL_WIDTH+SYMBOL_WIDTH, 18);
                }
                else {
                    g.drawRect(cur*SYMBOL_WIDTH, 5, SYMBOL_WIDTH, 1);
                    g.drawRect(cur*SYMBOL_WIDTH, 17, SYMBOL_WIDTH, 1);
                }
            }
            if ((drawans==true)||(drawfull==true)) {
		// The answer is right-aligned when parent.otvet is set, and its row image is rebuilt on
		// every draw.
		string2Image(parent.ans, gotvet,parent.otvet);
		g.drawImage(otvet, 0, 22, Graphics.TOP | Graphics.LEFT);
            }
            if ((drawkeyb==true)||(drawfull==true)) {
                x=dist;
                y=47+vertdist;
                // Key labels are centred as 24 by 10 pixel images (x+ww/2-12, y+hh/2-5). Each page
                // fills the first eleven cells in reading order.
                if (this.level == 0) {
                    g.drawImage(keyImg1, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg2, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg3, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y=y+vertdist+hh;

                    g.drawImage(keyImg4, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg5, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg6, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y =y+vertdist+hh;

                    g.drawImage(keyImg7, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg8, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg9, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y=y+vertdist+hh;

                    g.drawImage(keyImg10, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg11, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;
                }
                else if (this.level == 1) {
                    g.drawImage(keyImg12, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg13, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg14, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y=y+vertdist+hh;

                    g.drawImage(keyImg15, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg16, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg17, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y =y+vertdist+hh;

                    g.drawImage(keyImg18, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg19, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg20, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y=y+vertdist+hh;

                    g.drawImage(keyImg21, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg22, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;
		}
		else if (level == 2) {
                    g.drawImage(keyImg23, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg24, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg25, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y=y+vertdist+hh;

                    g.drawImage(keyImg26, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg27, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg28, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y =y+vertdist+hh;

                    g.drawImage(keyImg29, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg30, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg31, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y=y+vertdist+hh;

                    g.drawImage(keyImg32, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg33, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;
		}
		else if (level == 3) {
                    g.drawImage(keyImg34, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg35, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg36, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y=y+vertdist+hh;

                    g.drawImage(keyImg37, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg38, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg39, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y =y+vertdist+hh;

                    g.drawImage(keyImg40, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg41, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg42, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=dist;
                    y=y+vertdist+hh;

                    g.drawImage(keyImg43, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;

                    g.drawImage(keyImg44, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                    x=x+ww+dist;
		}
                // After the eleventh label, x and y point at the twelfth cell, which holds the
                // page image. It is drawn only on a full redraw, because switching pages redraws
                // just the labels.
                if(drawfull == true) {
		    g.drawImage(levelImg, x+ww/2-12, y+hh/2-5, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Clears the partial flags and sets drawfull again, so any repaint not preceded by
            // clearing drawfull, including repaints the system requests, redraws everything.
            drawans=false;
            drawcur=false;
            drawhis=false;
            drawstr=false;
            drawkeyb=false;
            drawfull=true;
    }

/**
 * Loads the images, sizes the offscreen rows from the canvas width, normalises the stored answer,
 * adds the commands enabled in parent and shows this canvas. parent is dereferenced at once, so it
 * must already hold str1, str2, ans, format and the command flags.
 */
public face(Display d, Stud parent) {
        this.disp = d;
	// A failed image load shows an error alert through HandleError, and construction continues;
	// the image fields not yet loaded stay null.
	try {
		    font = Image.createImage("/font3.png");
                    ideg = Image.createImage("/deg.png");
		    irad = Image.createImage("/rad.png");
		    levelImg = Image.createImage("/lvl.png");
		    keyImg1 = Image.createImage("/p1.png");
		    keyImg2 = Image.createImage("/p2.png");
		    keyImg3 = Image.createImage("/p3.png");
		    keyImg4 = Image.createImage("/p4.png");
		    keyImg5 = Image.createImage("/p5.png");
		    keyImg6 = Image.createImage("/p6.png");
		    keyImg7 = Image.createImage("/p7.png");
		    keyImg8 = Image.createImage("/p8.png");
		    keyImg9 = Image.createImage("/p9.png");
		    keyImg10 = Image.createImage("/p10.png");
		    keyImg11 = Image.createImage("/p11.png");
		    keyImg12 = Image.createImage("/p12.png");
		    keyImg13 = Image.createImage("/p13.png");
		    keyImg14 = Image.createImage("/p14.png");
		    keyImg15 = Image.createImage("/p15.png");
		    keyImg16 = Image.createImage("/p16.png");
		    keyImg17 = Image.createImage("/p17.png");
		    keyImg18 = Image.createImage("/p18.png");
		    keyImg19 = Image.createImage("/p19.png");
		    keyImg20 = Image.createImage("/p20.png");
		    keyImg21 = Image.createImage("/p21.png");
		    keyImg22 = Image.createImage("/p22.png");
		    keyImg23 = Image.createImage("/p23.png");
		    keyImg24 = Image.createImage("/p24.png");
		    keyImg25 = Image.createImage("/p25.png");
		    keyImg26 = Image.createImage("/p26.png");
		    keyImg27 = Image.createImage("/p27.png");
		    keyImg28 = Image.createImage("/p28.png");
		    keyImg29 = Image.createImage("/p29.png");
		    keyImg30 = Image.createImage("/p30.png");
		    keyImg31 = Image.createImage("/p31.png");
		    keyImg32 = Image.createImage("/p32.png");
		    keyImg33 = Image.createImage("/p33.png");
		    keyImg34 = Image.createImage("/p34.png");
		    keyImg35 = Image.createImage("/p35.png");
		    keyImg36 = Image.createImage("/p36.png");
		    keyImg37 = Image.createImage("/p37.png");
		    keyImg38 = Image.createImage("/p38.png");
		    keyImg39 = Image.createImage("/p39.png");
		    keyImg40 = Image.createImage("/p40.png");
		    keyImg41 = Image.createImage("/p41.png");
		    keyImg42 = Image.createImage("/p42.png");
		    keyImg43 = Image.createImage("/p43.png");
		    keyImg44 = Image.createImage("/p44.png");
		    histImg1 = Image.createImage("/1.png");
		    histImg2 = Image.createImage("/2.png");
		    histImg3 = Image.createImage("/3.png");
		    histImg4 = Image.createImage("/4.png");
		    histImg5 = Image.createImage("/5.png");
		    histImg6 = Image.createImage("/6.png");
		    histImg7 = Image.createImage("/7.png");
		    histImg8 = Image.createImage("/8.png");
		    histImg9 = Image.createImage("/9.png");
		    x0 = Image.createImage("/x0.png");
		    x1 = Image.createImage("/x1.png");
		    y0 = Image.createImage("/y0.png");
		    y1 = Image.createImage("/y1.png");
        }
        catch (Exception ex) { 
	    HandleError(ex, "face Constructor");
        }
        this.his = 0;
        this.level = 0;
        this.pos1 = 0;  
        this.parent = parent;
	this.drawfull=true;
        this.pos2 = 0;
        this.left = 0;
	this.right = 0;
	this.todrob=0;
	this.pos3 = 0;
	this.cur = 0;
	// Tells the number formatter how many characters fit on a line, e.g. 128 / 8 = 16.
	this.parent.format.maxwidth=this.getWidth()/SYMBOL_WIDTH;
		stroka  = Image.createImage(this.getWidth(),SYMBOL_HEIGHT);
		otvet  = Image.createImage(this.getWidth(),SYMBOL_HEIGHT);
		tmpi  = Image.createImage(SYMBOL_WIDTH, SYMBOL_HEIGHT);
		gstroka  = stroka.getGraphics();
		gotvet = otvet.getGraphics();
		gtmp = tmpi.getGraphics();
		// An answer starting with '_' is fraction text from raschet and cannot be read back as a
		// number, so it is replaced with "0". rezerv then always holds text that 'W' and ANS ->
		// X/Y can parse.
		if ((this.parent.ans.length() > 0)&&(this.parent.ans.charAt(0)!='_')) {
                    rezerv=this.parent.ans;
		}
		else {
                    this.parent.ans = "0";
                    rezerv=this.parent.ans;
		}
		// Optional commands follow the parent's flags; Settings, About and Exit are always added.
		if (this.parent.isdel == true) this.addCommand(this.del);
		if (this.parent.isequal == true) this.addCommand(this.enter);
		if (this.parent.isansx == true) this.addCommand(this.xans);
		if (this.parent.isansy == true) this.addCommand(this.yans);
		if (this.parent.isconst == true) this.addCommand(this.cnst);
		this.addCommand(this.sett);
		if (this.parent.isnumber == true) this.addCommand(this.number);
		if (this.parent.isanstotext == true) this.addCommand(this.getans);
		if (this.parent.isanstoabc == true) this.addCommand(this.drobans);
		if (this.parent.isanstoab == true) this.addCommand(this.drobans2);
		if (this.parent.isclear == true) this.addCommand(this.clear);
		this.addCommand(this.about);
		this.addCommand(this.exit);
		this.setCommandListener(this);
		enterMainLoop();
}

/**
 * Clears exiting and makes this canvas the current screen before calling MainLoop.
 */
void enterMainLoop() {
	this.exiting = false;
	this.disp.setCurrent(this);
        MainLoop();
}

        void MainLoop() {

        }

        // Renders the string with the bitmap font, left or right aligned, and clears the rest of the line
        void string2Image (String s, Graphics g, boolean align) {
	int out_x = 0;
	for (int i = 0; i <s.length(); i++) {

		int ascii_index=0;
		// The glyph index is the table index minus one, split into a row and a column of an 8-wide
		// grid. For example, '9' is table index 10, glyph 9, row 1, column 1, so the font is drawn
		// at (-8, -10) and that glyph lands at tmpi's origin.
		ascii_index=ascii_ord(s.charAt(i))-1;
		int line = ascii_index/8;
            	int y =0;
		if (line > 0) {
		ascii_index=ascii_index-line*8;
		y= -line*SYMBOL_HEIGHT;
		}
		int x = -ascii_index*SYMBOL_WIDTH;

		// tmpi is exactly one cell, so drawing the shifted font into it keeps only the wanted
		// glyph, which is then copied to the target row.
		this.gtmp.drawImage(this.font, x, y, Graphics.TOP | Graphics.LEFT);

		if (align == false) {
			out_x = i*SYMBOL_WIDTH;
		}
		else {
			// Right alignment ends the text at the right edge: with width 128 and "12", the glyphs
			// go to x 112 and 120.
			out_x = i*SYMBOL_WIDTH + this.getWidth() - s.length()*SYMBOL_WIDTH;
		}

		g.drawImage(this.tmpi, out_x, 0, Graphics.TOP | Graphics.LEFT);
	}

	// Whitens the unused part of the row so that characters from a longer previous string do not
	// remain.
	g.setColor(255, 255, 255);
	if (align == false) {
		g.fillRect(s.length()*SYMBOL_WIDTH, 0, this.getWidth(), SYMBOL_HEIGHT);
	}
	else {
		g.fillRect(0, 0, this.getWidth()-s.length()*SYMBOL_WIDTH, SYMBOL_HEIGHT);
	}
}

	/**
	 * Returns the 1-based table index of ch, or ascii.length when ch is not found from index 1 on.
	 * string2Image subtracts one, so unknown characters use the last glyph cell.
	 */
	int ascii_ord(char ch) {
		int i;

		for (i = 1; i< this.ascii.length; i++) {
			if (ch == this.ascii[i]) {
				return i;
			}
		}

		return this.ascii.length;
	}       

	/**
	 * Shows the exception text and the caller's label in an error alert that stays until
	 * dismissed, and prints the same text to standard error. The alert replaces the current
	 * screen.
	 */
	public void HandleError(Exception trouble,String from) {
		Alert a = new Alert("Exception occured",	
		trouble.toString() +" : "+trouble.getMessage() +" : ocurred at "+from,
		 null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		System.err.println("[Students Calculator EXCEPTION]: "+trouble.toString() + " : " + trouble.getMessage()  +" : ocurred at "+from);
		disp.setCurrent(a);
        }

        /**
         * Types key znach of the current page at the cursor, into str2 at pos2 and into str1 at
         * pos1. When b is true, str1 also gets a '_' marker before the character, which the parser
         * needs in front of operators. The method then advances the cursor, scrolling when it
         * passes the last column, and drops back to page 0.
         */
        public void adch(int znach, boolean b) {
		String sr;
		this.left=0;
		this.right=0;
		// Cursor inside the text with overwrite off: the character is inserted, and everything
		// from the cursor on moves right.
		if ((this.parent.str2[this.his].length() > 0)&&(this.pos2 < this.parent.str2[this.his].length())&&(this.ins == false)) {
			sr = new String(this.parent.str2[this.his].substring(this.pos2, this.parent.str2[this.his].length()));
			if (this.pos2 > 0) {
				this.parent.str2[this.his] = this.parent.str2[this.his].substring(0, this.pos2);
				this.parent.str2[this.his] = this.parent.str2[this.his].concat(this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr));
			}
			else {
				this.parent.str2[this.his] = this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr);
			}
			// pos1 already points at the '_' of an operator under the cursor, so this split keeps
			// each marker together with its operator.
			sr = this.parent.str1[this.his].substring(pos1,this.parent.str1[this.his].length());
			if (this.pos1 > 0) {
				this.parent.str1[this.his] = this.parent.str1[this.his].substring(0, this.pos1);
				if (b == true) {
				this.parent.str1[this.his] = this.parent.str1[this.his].concat("_");
                                // The extra step moves pos1 past the new marker; the shared
                                // increment after the branches then moves it past the character.
                                this.pos1=this.pos1+1;
				}
				this.parent.str1[this.his] = this.parent.str1[this.his].concat(this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr));
			}
			else if (b == false) {
				this.parent.str1[this.his] = this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr);
			}
			else if (b == true) {
				this.parent.str1[this.his] = "_".concat(this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr));
                                this.pos1=this.pos1+1;
			}
		}
		else if ((this.parent.str2[this.his].length() > 0)&&(this.pos2 < this.parent.str2[this.his].length())&&(this.ins == true)) {
			sr = new String(this.parent.str2[this.his].substring(this.pos2+1, this.parent.str2[this.his].length()));
			if (this.pos2 > 0) {
				this.parent.str2[this.his] = this.parent.str2[this.his].substring(0, this.pos2);
				this.parent.str2[this.his] = this.parent.str2[this.his].concat(this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr));
			}
			else {
				this.parent.str2[this.his] = this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr);
			}
			// If the replaced item is an operator, its '_' marker is dropped as well, so two
			// characters of str1 are cut.
			if (this.parent.str1[this.his].charAt(this.pos1) == '_') {
   	 			sr = this.parent.str1[this.his].substring(this.pos1+2,this.parent.str1[this.his].length());
			}
			else {
				sr = this.parent.str1[this.his].substring(this.pos1+1,this.parent.str1[this.his].length());
			}
			if (this.pos1 > 0) {
				this.parent.str1[this.his] = this.parent.str1[this.his].substring(0, this.pos1);
				if (b == true) {
				this.parent.str1[this.his] = this.parent.str1[this.his].concat("_");
                                this.pos1=this.pos1+1;			}
				this.parent.str1[this.his] = this.parent.str1[this.his].concat(this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr));
			}
			else if (b == false) {
				this.parent.str1[this.his] = this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr);
			}
			else if (b == true) {
				this.parent.str1[this.his] = "_".concat(this.keys.substring(12*this.level+znach-1, 12*this.level+znach).concat(sr));
                                this.pos1=this.pos1+1;
			}
		}
		else if (this.pos2 == this.parent.str2[this.his].length()) {
			this.ins = false;
			if (b == true) {
				this.parent.str1[this.his] = this.parent.str1[this.his].concat("_");
                                this.pos1=this.pos1+1;			}
			this.parent.str1[this.his] = this.parent.str1[this.his].concat(this.keys.substring(12*this.level+znach-1, 12*this.level+znach));
			this.parent.str2[this.his] = this.parent.str2[this.his].concat(this.keys.substring(12*this.level+znach-1, 12*this.level+znach));
		}
		// Moves the cursor one column. Past the last visible column (getWidth()/8 - 1, e.g. 15)
		// the view scrolls one character instead, keeping pos2 = pos3 + cur.
		this.cur=this.cur + 1;
		if (this.cur > this.getWidth()/SYMBOL_WIDTH -1) {
			this.pos3=this.pos3+1;
			this.cur=this.cur - 1;
		}
		else {
			this.drawcur = true;
		}
		this.pos1=this.pos1+1;
		this.pos2=this.pos2+1;
		// The key labels are redrawn only when leaving a page other than 0, since every typed key
		// returns to page 0.
		if (this.level > 0) this.drawkeyb = true;
		this.drawstr = true;
		this.drawfull=false;
		this.level = 0;
		this.repaint();
        }

        /**
         * Inserts add at the cursor in both strings without any '_' marker, so a constant such as
         * 1.6E-19 stays one numeric literal and its '-' is not read as subtraction. It switches
         * overwrite off, advances the cursor by the length of add and asks for a full redraw.
         */
        public void addstr(String add) {
		String sr;
                this.left=0;
                this.right=0;
                this.ins=false;
                // ins was just cleared, so this branch covers every cursor position inside the
                // text and the next branch covers the end.
                if ((this.parent.str2[this.his].length() > 0)&&(this.pos2 < this.parent.str2[this.his].length())&&(this.ins == false)) {
			sr = new String(this.parent.str2[this.his].substring(this.pos2, this.parent.str2[this.his].length()));
			if (this.pos2 > 0) {
				this.parent.str2[this.his] = this.parent.str2[this.his].substring(0, this.pos2);
				this.parent.str2[this.his] = this.parent.str2[this.his].concat(add.concat(sr));
			}
			else {
				this.parent.str2[this.his] = add.concat(sr);
			}
			sr = this.parent.str1[this.his].substring(pos1,this.parent.str1[this.his].length());
			if (this.pos1 > 0) {
				this.parent.str1[this.his] = this.parent.str1[this.his].substring(0, this.pos1);
				this.parent.str1[this.his] = this.parent.str1[this.his].concat(add.concat(sr));
			}
			else {
				this.parent.str1[this.his] = add.concat(sr);
			}
		}
		else if (this.pos2 == this.parent.str2[this.his].length()) {
			this.parent.str1[this.his] = this.parent.str1[this.his].concat(add);
			this.parent.str2[this.his] = this.parent.str2[this.his].concat(add);
		}
		// When the cursor passes the last column, the view scrolls by the overflow. With 16
		// columns, cur 12 and a 7-character constant, cur becomes 19, pos3 grows by 4 and cur is
		// set to 15.
		this.cur=this.cur + add.length();
		if (this.cur > this.getWidth()/SYMBOL_WIDTH -1) {
			this.pos3=this.pos3+(this.cur-(this.getWidth()/SYMBOL_WIDTH -1));
			this.cur=this.cur-(this.cur-(this.getWidth()/SYMBOL_WIDTH -1));
		}
		this.pos1=this.pos1+ add.length();
		this.pos2=this.pos2+ add.length();
		this.drawfull = true;
		this.level = 0;
		this.repaint();
	}

        /**
         * Compares tmp with ans2 using the tolerance in dif1 and dif2. It returns 2 when tmp is
         * above ans2 by more than 0.000005, 0 when it is below by more, and 1 when it is within.
         * It relies on arg, dif1 and dif2 created by raschet and overwrites arg.
         */
        int compare() {
	   this.arg.assign(this.tmp);
	   this.arg.sub(this.ans2);
	   if (this.arg.greaterThan(this.dif1)) return 2;
	   else if (this.arg.lessThan(this.dif2)) return 0;
	   else return 1;
	}

        /**
         * Replaces tmp with its remainder after division by num, truncating the quotient: tmp 12
         * and num 8 give 12 - 1*8 = 4. Overwrites arg.
         */
        public void mod(Real num) {
		this.arg.assign(this.tmp);
		this.arg.div(num);
		this.arg.trunc();
		this.arg.mul(num);
		this.tmp.sub(this.arg);
	}

        /**
         * Evaluates the current line. It brings the line to history slot 0, rejects unbalanced
         * brackets, parses str1[0] with get_ans, writes the formatted result or an error text to
         * parent.ans and copies that text to rezerv. When todrob is 1 or 2, it then replaces ans
         * with a fraction.
         */
        public void raschet() {
		int k=0;
                dif1 = new Real("0.000005");
                dif2= new Real("-0.000005");
		this.arg = new Real();
		int tmp2;
		// A line recalled from an older slot becomes slot 0. It is copied if slot 0 is empty;
		// otherwise it is rotated to the front, e.g. slots A, B, C with his 2 become C, A, B.
		if (this.his > 0) {
			if (this.parent.str2[0].length()==0) {
				this.parent.str2[0] = this.parent.str2[this.his];
				this.parent.str1[0] = this.parent.str1[this.his];
			}
			else {
                            tmp2 = this.his;
                            String st1= this.parent.str1[this.his];
                            while(this.his>0) {
                                this.parent.str1[this.his] = this.parent.str1[this.his-1];
                                this.his--;
                            }
                            this.parent.str1[0]= st1;
                            this.his = (byte) tmp2;
                            st1= this.parent.str2[this.his];
                            while(this.his>0) {
                                this.parent.str2[this.his] = this.parent.str2[this.his-1];
                                this.his--;
                            }
                            this.parent.str2[0]= st1;
                            this.his = (byte) tmp2;
                        }
                        this.his=0;
			this.drawhis = true;
		}
		this.left=0;
		this.right=0;
		this.ins=false;
		this.error = false;
		this.pos=0;
		int kol1 = 0;
		int kol2 = 0;
		// bracket balance check: k counts unmatched opening brackets
		kol1=this.parent.str1[0].indexOf('(');
		kol2=this.parent.str1[0].indexOf(')');
		// Walks the brackets in text order from tmp2. For example, "(1_+2)" counts +1 at index 0
		// and -1 at index 5 and ends with k 0. A ')' before any open '(' makes k negative and
		// stops at once. A '(' with no ')' after it adds one and stops. Any of these leaves an
		// unbalanced line with k not 0.
		while (true) {
			if ((kol1 != -1)&&(kol1<kol2)) {
				k++;
				tmp2 = kol1+1;
				kol1=tmp2;
			}
			else if ((kol2 != -1)&&(kol2<kol1)||((kol2 != -1)&&(kol1 == -1))) {
				k--;
				tmp2=kol2+1;
				kol2=tmp2;
			}
			else if ((kol1 != -1)&&(kol2 == -1)) {
				k++;
				break;
			}
                        else {break;}
			if (k < 0) {
				break;
			}
			kol1=this.parent.str1[0].indexOf('(',tmp2);
			kol2=this.parent.str1[0].indexOf(')',tmp2);

			if ((kol1 == -1)&&(kol2==-1)) {
			break;
			}
		}
		// The parse starts from pos 0 with flag false, so the top-level call runs to the end of
		// the string; the parser sets error on failure.
		this.ans2 = new Real();
		if (k == 0) {
			if (this.parent.str1[his].length()>0) {
			this.ans2.assign(this.get_ans(this.parent.str1[his], false));
				if (this.error == false) {
					this.parent.ans = this.ans2.toString(this.parent.format);
					// Exponent letters are shown in upper case, because the glyph table has 'E'
					// but no 'e'.
					this.parent.ans = this.parent.ans.replace('e', 'E');
				}
				else {
					this.parent.ans = "ERR";
				}
                        // A result formatted as nan, inf or -inf is also reported as ERR and
                        // counts as an error, so no fraction is attempted.
                        if ((this.parent.ans.equals("nan"))||(this.parent.ans.equals("inf"))||(this.parent.ans.equals("-inf"))) {
						this.parent.ans = "ERR";
						this.error = true;
					}
			}
			else {
				this.parent.ans="0";
			}
		}
		else {
                // Unbalanced brackets produce this text, which also goes into rezerv.
                this.parent.ans = "ERR.(...";
		this.error = true;        
		}  
		// rezerv keeps the decimal text even when ans is replaced by a fraction below.
		this.rezerv= this.parent.ans;
		if ((this.todrob >0)&&(this.error == false)) {
			 // Fraction mode works on the absolute value. cel becomes the integer part, ans2 the
			 // fractional part and drob the distance from that part to 1.
			 boolean neg = false;
			 if(ans2.lessThan(0)) {
				 ans2.abs();
				 neg = true;
			 }
			 Real cel= new Real(ans2);
			 this.tmp=new Real("0.0001");
			 Real drob= new Real(1);
			 Real t2= new Real();
			 Real chis= new Real();
			 Real znam= new Real(10);
			 cel.trunc(); 
			 ans2.sub(cel);
			 drob.sub(ans2);
			 // A fractional part within 0.0001 of 0 or 1 is treated as whole, and ans keeps the
			 // decimal text.
			 if ((ans2.greaterEqual(this.tmp))&&(drob.greaterEqual(this.tmp)) ) {
				 chis.assign(ans2);
				 chis.mul(10);
				 chis.trunc();
				 // search for the smallest denominator that approximates the fractional part
				 do {
					 // Each pass tries the next denominator (starting at 11) with the numerator
					 // one higher, and steps the numerator back when the quotient overshoots. The
					 // loop ends once chis/znam is within 0.000005. For 0.5: chis starts at 5 and
					 // znam at 10; 6/11 overshoots and drops back to 5; 6/12 fits, leaving chis 6
					 // and znam 12.
					 znam.add(1);
					 chis.add(1);
					 this.tmp.assign(chis);
					 this.tmp.div(znam);
					 if(this.compare()==2) chis.sub(1);    
				 } while(this.compare()!=1);
				 // Both values are rounded through their default text form. If they still differ,
				 // the fraction is only approximate and the answer gets the prefix "_E_";
				 // otherwise it gets "_". The leading '_' marks fraction text, which the
				 // constructor replaces with "0".
				 this.tmp.assign(this.tmp.toString());
				 this.ans2.assign(this.ans2.toString());
				 if (this.tmp.equalTo(this.ans2)==false) this.parent.ans="_E_";
				 else this.parent.ans = "_";
				 // greatest common divisor of numerator and denominator
				 this.tmp.assign(znam);
				 // Euclid's algorithm built on mod. For 6/12, 12 mod 6 is 0 at once, so the
				 // divisor is 6 and the fraction reduces to 1/2.
				 drob.assign(chis);
				 this.mod(drob);
				 t2.assign(this.tmp);
				 while(t2.equalTo(0)==false) {
					 this.tmp.assign(drob);
					 drob.assign(t2);
					 this.mod(drob);
					 t2.assign(this.tmp);
					 System.out.println(t2.toString());
				 }
				 znam.div(drob);
				 chis.div(drob);
				 // Improper form folds the integer part into the numerator: 2.5 gives 5/2 instead
				 // of 2 and 1/2.
				 if(this.todrob == 2) {
					 cel.mul(znam);
					 chis.add(cel);
					 cel.assign(0);
				 }
				 // The text is the prefix, a '-' for negative input, then the integer part and a
				 // '_' when the integer part is not zero, then numerator, '/' and denominator.
				 if(neg == false) {
					 if(cel.equalTo(0)==false) this.parent.ans=this.parent.ans.concat(cel.toString()).concat("_").concat(chis.toString()).concat("/").concat(znam.toString());
					 else this.parent.ans = this.parent.ans.concat(chis.toString()).concat("/").concat(znam.toString());                             
				 }
				 else {
					 if(cel.equalTo(0)==false) this.parent.ans = this.parent.ans.concat("-").concat(cel.toString()).concat("_").concat(chis.toString()).concat("/").concat(znam.toString());
					 else this.parent.ans = this.parent.ans.concat("-").concat(chis.toString()).concat("/").concat(znam.toString());
				 }

			 }
		}
		// todrob applies to one evaluation only.
		todrob = 0;
		this.drawfull = true;
		this.repaint();
        }

        /**
         * Deletes one item: the last one when the cursor is at the end, otherwise the one under
         * the cursor. An operator's '_' marker is removed with it, so str1 stays in step with
         * str2. Empty text is left unchanged, and overwrite mode is switched off.
         */
        public void delet() {
		if(this.ins == true) {
			this.drawcur=true;
		}
		this.left=0;
		this.right=0;
		this.ins = false;
		String sr;
		if ((this.parent.str2[this.his].length() > 0)&&(this.pos2 == this.parent.str2[this.his].length())) {
			// Backspace at the end: the cursor steps left, or the view scrolls back when text is
			// hidden on the left.
			this.pos1=this.pos1-1;
			this.pos2=this.pos2-1;
			if (this.pos3 > 0) {
				this.pos3=this.pos3-1;
			}
			else {
				if (this.cur > 0)this.cur=this.cur - 1;
			}
			this.parent.str2[this.his] = this.parent.str2[this.his].substring(0, this.parent.str2[this.his].length()-1);
			this.parent.str1[this.his] = this.parent.str1[this.his].substring(0, this.parent.str1[this.his].length()-1);
			// If the removed character was an operator, the '_' now at the end of str1 is dropped
			// too, so pos1 still marks the end.
			if ((this.parent.str1[this.his].length() > 0)&&(this.parent.str1[this.his].charAt(this.pos1-1)=='_')) {
				this.parent.str1[this.his] = this.parent.str1[this.his].substring(0, this.pos1-1);
				this.pos1=this.pos1-1;
			}
			this.drawcur = true;
		}
		else if ((this.parent.str2[this.his].length() > 0)&&(this.pos2 < this.parent.str2[this.his].length())) {
			sr = new String(this.parent.str2[this.his].substring(this.pos2+1, this.parent.str2[this.his].length()));
			if (this.pos2 > 0) {
				this.parent.str2[this.his] = this.parent.str2[this.his].substring(0, this.pos2);
				this.parent.str2[this.his] = this.parent.str2[this.his].concat(sr);
			}
			else {
				this.parent.str2[this.his] = sr;
			}
			// An operator under the cursor is stored in str1 as '_' plus the character, so two
			// characters are cut.
			if (this.parent.str1[this.his].charAt(this.pos1) == '_') {
   	 			sr = this.parent.str1[this.his].substring(this.pos1+2,this.parent.str1[this.his].length());
			}
			else {
				sr = this.parent.str1[this.his].substring(this.pos1+1,this.parent.str1[this.his].length());
			}
			if (this.pos1 > 0) {
				this.parent.str1[this.his] = this.parent.str1[this.his].substring(0, this.pos1);
				this.parent.str1[this.his] = this.parent.str1[this.his].concat(sr);
			}
			else {
				this.parent.str1[this.his] = sr;
			}
		}
		this.drawstr = true;
		this.drawfull=false;
		this.repaint();
        }

        /**
         * Toggles overwrite mode and redraws only the cursor.
         */
        public void insert() {
			if(this.ins == true) {
				this.ins = false;
			}
			else {
				this.ins = true;
			}
			this.drawfull=false;
			this.drawcur = true;
			this.repaint();
        }       

        /**
         * Maps keys to actions. Fixed codes delete; the keys called Dial and NoDial in Settings,
         * and the fire key, run =, DEL or Insert as configured. Arrows move the cursor or walk the
         * history, digits, '*' and '0' type from the current page, and '#' changes the page. The
         * checks are independent ifs, so one key code can trigger more than one of them.
         */
        public void keyPressed(int key) {
        // Key code -8 always deletes, whatever the settings say.
        if (key == -8) {
		this.delet();
	}
	// dial: 0 is =, 1 is DEL and 2 is Insert, in the order of the Dial choices. An out-of-range
	// value is reset to 0, and that press does nothing.
	if (key == -10 || key == 10 || key == -11) {
		if(this.parent.dial == 0) {
			this.raschet();
		}
		else if (this.parent.dial == 1) {
			this.delet();
		}
		else if (this.parent.dial == 2) {
			this.insert();
		}
		else this.parent.dial = 0;
	}
	// nodial: 0 is none, 1 is =, 2 is DEL and 3 is Insert; any other value is reset to 0 without
	// acting.
	if (key == -12) {
		if(this.parent.nodial == 1) {
			this.raschet();
		}
		else if (this.parent.nodial == 2) {
			this.delet();
		}
		else if (this.parent.nodial == 3) {
			this.insert();
		}
		else this.parent.nodial = 0;
	}
        // The game action is ignored for the digit key that produces it, here 5, so the digit
        // still types a character; the same holds for 4, 6, 8 and 2 below.
        if (Canvas.FIRE == this.getGameAction(key)&&(key != Canvas.KEY_NUM5)) {
		if(this.parent.fire == 0) {
			this.insert();
		}
		else if (this.parent.fire == 1) {
			this.raschet();
		}
		else if (this.parent.fire == 2) {
			this.delet();
		}
		else this.parent.fire = 0;
	}
	// Left switches overwrite off and moves the cursor, or scrolls the view once the cursor is at
	// column 0.
	if ((Canvas.LEFT == this.getGameAction(key))&&(key != Canvas.KEY_NUM4)) {
		if(this.ins == true) {
			this.drawcur = true;
		}
		this.right=0;
		this.ins = false;
		// Repeated presses speed up. The loop runs left/8 + 1 times, so presses 1 to 8 move one
		// step and presses 9 to 16 move two.
		for(int i = 0; i<=this.left; i+=8) {
			if (this.cur > 0) {
		    	this.cur=this.cur-1;
		    	this.pos2=this.pos2-1;
				this.pos1=this.pos1-1;
				// Landing on an operator moves pos1 back onto its '_' marker, keeping pos1 on the
				// marker of an operator under the cursor.
				if ((this.pos1 > 0)&&(this.parent.str1[this.his].charAt(this.pos1-1)=='_')) {
					this.pos1=this.pos1-1;
		        }
				this.drawcur = true;
			}
		    else if (this.pos3 > 0) {
			   	this.pos3=this.pos3-1;
				this.pos2=this.pos2-1;
				this.pos1=this.pos1-1;
				if ((this.pos1 > 0)&&(this.parent.str1[this.his].charAt(this.pos1-1)=='_')) {
					this.pos1=this.pos1-1;
				}
				this.drawstr = true;
			}
		}
		this.left=(byte) (this.left+1);
		this.drawfull=false;
		this.repaint();
	}
	// Right mirrors Left and stops at the end of the text, where pos2 equals the length of str2.
	if ((Canvas.RIGHT == this.getGameAction(key))&&(key != Canvas.KEY_NUM6)) {
		if(this.ins == true) {
			this.drawcur=true;
		}
		this.left=0;
		this.ins=false;
		for(int i = 0; i<=this.right; i+=8) {
			if (this.cur < (this.parent.str2[this.his].length() - this.pos3) ) {
				if (this.cur < this.getWidth()/SYMBOL_WIDTH -1) {
					this.cur=this.cur+1;
		            this.pos2=this.pos2+1;
					// Skips an operator's '_' marker so that pos1 moves past the whole operator.
					if ((this.pos1 < this.parent.str1[this.his].length())&&(this.parent.str1[this.his].charAt(this.pos1)=='_')) {
		            	this.pos1=this.pos1+1;
					}
					this.pos1 = this.pos1+1;
					this.drawcur = true;
		        }
		        else if (this.pos3 < (this.parent.str2[this.his].length() - this.getWidth()/SYMBOL_WIDTH + 1)) {
			       this.pos3=this.pos3+1;
				   if ((this.pos1 < this.parent.str1[this.his].length())&&(this.parent.str1[this.his].charAt(this.pos1)=='_')) {
		               this.pos1=this.pos1+1;
		           } 
				   this.pos1 = this.pos1+1;
				   this.pos2=this.pos2+1;
				   this.drawstr = true;
		        }
			}
		}
		this.right=(byte) (this.right+1);
		this.drawfull=false;
		this.repaint();
        }
	// Down moves to slot his-1. On slot 0 with text, it opens a new empty line instead, shifting
	// slots 0 to 7 into 1 to 8, which discards slot 8. Down on an empty slot 0 is ignored.
	if ((Canvas.DOWN == this.getGameAction(key))&&(key != Canvas.KEY_NUM8)) {
		this.left=0;
		this.right=0;
		if((his == 0)&&(this.parent.str2[his].length() == 0)) {
		}
		else {
			this.ins=false;
			// Resets the cursor to the start of the new line.
			if (this.his == 0) {
				for (int i=8;i>0; i--) {
					this.parent.str1[i] = this.parent.str1[i-1];
					this.parent.str2[i] = this.parent.str2[i-1];
				}
                            this.parent.str1[0] = "";
                            this.parent.str2[0] = "";
                            this.cur=0;
                            this.pos1=0;
                            this.pos2=0;
                            this.pos3=0;
                    }
                    else {
                            this.his=(byte) (this.his-1);
                            this.cur=0;
                            this.pos1=0;
                            this.pos2=0;
                            this.pos3=0;
                    }
                    this.drawstr = true;
                    this.drawfull = false;
                    this.drawcur = true;
                    this.drawhis = true;
                    this.repaint();
		}
        }

	// Up moves to the next slot, up to 8, with the cursor at the start of that line.
	if ((Canvas.UP == this.getGameAction(key))&&(key != Canvas.KEY_NUM2)) {
		this.left=0;
		this.right=0;
		if(this.his == 8) {
		}
		else {
                    this.cur=0;
                    this.pos1=0;
                    this.pos2=0;
                    this.pos3=0;
                    this.his=(byte) (this.his+1);
                    this.drawstr = true;
                    this.drawfull = false;
                    this.drawcur = true;
                    this.drawhis = true;
                    this.ins=false;
                    this.repaint();
		}
	}

	// b is true only for the page and key pairs listed below; their characters get a '_' marker in
	// str1, as the parser expects for operators.
	if (key == Canvas.KEY_NUM1) {
		this.adch(1, false);
        }
        if (key == Canvas.KEY_NUM2) {
    		if (this.level == 1) {
				this.adch(2, true);
			}
			else {
				this.adch(2, false);
			}

	}
	if (key == Canvas.KEY_NUM3) {
		if (this.level == 1) {
				this.adch(3, true);
			}
			else {
				this.adch(3, false);
			}
	}
	if (key == Canvas.KEY_NUM4) {
		this.adch(4, false);
	}
	if (key == Canvas.KEY_NUM5) {
		if (this.level == 1) {
				this.adch(5, true);
			}
			else {
				this.adch(5, false);
			}
	}
	if (key == Canvas.KEY_NUM6) {
		if (this.level == 1) {
				this.adch(6, true);
			}
			else {
				this.adch(6, false);
			}
	}
	if (key == Canvas.KEY_NUM7) {
		this.adch(7, false);
	}
	if (key == Canvas.KEY_NUM8) {
		this.adch(8, false);
	}
	if (key == Canvas.KEY_NUM9) {
		if (this.level == 3) {
				this.adch(9, true);
			}
			else {
				this.adch(9, false);
			}
	}
	if (key == Canvas.KEY_STAR) {
		if ((this.level == 1)||(this.level == 2)) {
				this.adch(10, true);
			}
			else {
				this.adch(10, false);
			}
	}
	if (key == Canvas.KEY_NUM0) {
		if (this.level == 2) {
				this.adch(11, true);
			}
			else {
				this.adch(11, false);
			}
	}
	// '#' cycles the page 0, 1, 2, 3, 0 and redraws only the key labels.
	if (key == Canvas.KEY_POUND) {
		this.left=0;
		this.right=0;
		if (this.level < 3) this.level=this.level + 1;
		else this.level=0;
		this.drawfull=false;
		this.drawkeyb = true;
		this.repaint();
    }   
}

    /**
     * Handles commands from the canvas and from every form and list it opens. Each secondary
     * screen stores the screen to return to in disp_tmp, and its OK command copies the chosen
     * values into parent before returning.
     */
    public void commandAction(Command c, Displayable d) {
		if (c == this.enter) {
			this.raschet();
		}
		else if (c == this.drobans) {
			// todrob picks the fraction form for this one evaluation: 1 for mixed, 2 for improper.
			this.todrob = 1;
			this.raschet();
		}
                else if (c == this.drobans2) {
			this.todrob = 2;
			this.raschet();
		}
		else if (c == this.del) {
			this.delet();
		}
		else if (c == this.xans) {
			// ANS starting with 'E' (ERR) is not stored. Zero is stored as "0", which paint shows
			// with the unlit icon. After a fraction the decimal answer (rezerv) is stored.
			if (this.parent.ans.length() > 0 && this.parent.ans.charAt(0) != 'E') {
				Real isz=new Real(this.rezerv);
				if (isz.isZero() == false) {
				this.parent.px =this.rezerv;
				}
				else {
				this.parent.px="0";
				}
				this.drawfull = true;
				this.repaint();
			}
		}
		else if (c == List.SELECT_COMMAND && d == this.list) {
			// The case index follows the order of the entries built for the Constants list. The
			// text goes in through addstr, so an exponent stays inside one literal.
			switch (this.list.getSelectedIndex()) {
				case 0:
					this.addstr("9.80665");
					break;
				case 1:
					this.addstr("6.6725985E-11"); //G
					break;
				case 2:
					this.addstr("0.0224141"); //m3/mol - Vm
					break;
				case 3:
					this.addstr("6.022136736E23"); //Na
					break;
				case 4:
					this.addstr("1.602177335E-19"); //e
					break;
				case 5:
					this.addstr("9.109389754E-31"); //me
					break;
				case 6:
					this.addstr("1.67262311E-27"); //mp
					break;
				case 7:
					this.addstr("1.6749543E-27"); //mn
					break;
				case 8:
					this.addstr("6.62607554E-34"); //h
					break;
				case 9:
					this.addstr("1.38065812E-23"); //kb, k
					break;
				case 10:
					this.addstr("299792458"); //c
					break;
				case 11:
					this.addstr("8.31441"); //R
					break;
				case 12:
					this.addstr("5.67032E-8"); //sigma
					break;
				case 13:
					this.addstr("8.85418782E-12"); //epsilon
					break;
				case 14:
					this.addstr("1.256637061E-6"); //mu
					break;
				case 15:
					this.addstr("9.648456E4"); //F
					break;
				}
			// Returns to the screen that was current when the list opened.
			this.disp.setCurrent(this.disp_tmp);
		}
		else if (c == this.cnst) {
			this.disp_tmp = this.disp.getCurrent();
			// The list is rebuilt on every use; IMPLICIT makes a selection arrive here as
			// SELECT_COMMAND.
			this.list = new List("Constants:", List.IMPLICIT);
			this.list.append("g=9.80665", null);
			this.list.append("G=6.6725985E-11", null);
			this.list.append("Vm=0.0224141", null);
			this.list.append("Na=6.0221367E23", null);
			this.list.append("e=1.6021773E-19", null);
			this.list.append("me=9.1093898E-31", null);
			this.list.append("mp=1.672623E-27", null);
			this.list.append("mn=1.674954E-27", null);
			this.list.append("h=6.6260755E-34", null);
			this.list.append("k=1.3806581E-23", null);
                        this.list.append("\u0441=299792458", null);
			this.list.append("R=8.31441", null);
			this.list.append("Sigma=5.6703E-8", null);
			this.list.append("epsilon=8.85E-12", null);
			this.list.append("mu=1.2566371E-6", null);
			this.list.append("F=9.648456E4", null);
			this.list.addCommand(this.cancel);
			this.list.setCommandListener(this);
			this.disp.setCurrent(this.list);
		}
		else if (c == this.yans) {
			if (this.parent.ans.length() > 0 && this.parent.ans.charAt(0) != 'E') {
				Real isz=new Real(this.rezerv);
				if (isz.isZero() == false) {
				this.parent.py =this.rezerv;
				}
				else {
				this.parent.py="0";
				}
				this.drawfull = true;
				this.repaint();
			}
		}
		else if (c == this.ok) {
			// fse is the choice index in the order None, FIX, SCI, ENG.
			this.parent.format.fse= this.frmt.getSelectedIndex();
			// An empty or bare "-" Precision field keeps the precision.
			try {
			this.parent.format.precision = Integer.parseInt(this.prec.getString());
			}
			catch (NumberFormatException ex) {
			}
			// Precision is capped at 16.
			if(this.parent.format.precision>16) this.parent.format.precision=16;
			this.disp.setCurrent(this.disp_tmp);
			// Re-evaluates the current line so the answer appears in the new format.
			this.raschet();
		}
		else if (c == this.ok2) {
			// Choice 0 of the angle group is Radians. Every index read here must match the order
			// in which the Settings form appended its choices.
			if(this.degrad.getSelectedIndex() >0) this.parent.rad = false;
			else this.parent.rad = true;
			this.parent.dial = this.dialb.getSelectedIndex();
			this.parent.nodial = this.nodialb.getSelectedIndex();
			this.parent.fire = this.fireb.getSelectedIndex();
			this.parent.otvet = this.otv.isSelected(0);
			this.parent.isequal = this.punkty.isSelected(0);
			this.parent.isdel = this.punkty.isSelected(1);
			this.parent.isansx = this.punkty.isSelected(2);
			this.parent.isansy = this.punkty.isSelected(3);
			this.parent.isconst = this.punkty.isSelected(4);
			this.parent.isnumber = this.punkty.isSelected(5);
			this.parent.isanstotext = this.punkty.isSelected(6);
			this.parent.isanstoab = this.punkty.isSelected(7);
			this.parent.isanstoabc = this.punkty.isSelected(8);
			this.parent.isclear = this.punkty.isSelected(9);
			// Shows or hides each optional command according to its new flag. In MIDP, adding a
			// command that is already present or removing one that is absent has no effect.
			if(this.parent.isdel == true) this.addCommand(this.del);
			else this.removeCommand(this.del);
			if(this.parent.isequal == true) this.addCommand(this.enter);
			else this.removeCommand(this.enter);
			if(this.parent.isansx == true) this.addCommand(this.xans);
			else this.removeCommand(this.xans);
			if(this.parent.isansy == true) this.addCommand(this.yans);
			else this.removeCommand(this.yans);
			if(this.parent.isconst == true) this.addCommand(this.cnst);
			else this.removeCommand(this.cnst);
			if(this.parent.isnumber == true) this.addCommand(this.number);
			else this.removeCommand(this.number);
			if(this.parent.isanstotext == true) this.addCommand(this.getans);
			else this.removeCommand(this.getans);
			if(this.parent.isanstoabc == true) this.addCommand(this.drobans);
			else this.removeCommand(this.drobans);
			if(this.parent.isanstoab == true) this.addCommand(this.drobans2);
                        else this.removeCommand(this.drobans2);
			if(this.parent.isclear == true) this.addCommand(this.clear);
			else this.removeCommand(this.clear);
			this.disp.setCurrent(this.disp_tmp);
		}
		else if (c == this.cancel) {
                    // Closes any form or list without applying its changes.
                    this.disp.setCurrent(this.disp_tmp);
                }
		else if (c == this.about) {
			// Shows the About text in a form; Cancel returns to the saved screen.
			this.disp_tmp = this.disp.getCurrent();
			Form frm = new Form("About:");
			this.abt = new StringItem(null, "Students Calculator v1.12\n" +
			"by :Sample: aka sampleuser\n" +
			"Siemens version\n"+
			"It uses class Real.java by Jon Example for floating point calculation\n\n" +
			"Official site:\nhttp://calculator.example\n\n" +
			"Wap site:\nhttp://calculator.example/wap/\n\n" +
			"Powered by HandsetClub\n" +
			"http://handsetclub.example");
			frm.append(this.abt);
			frm.addCommand(this.cancel);
			frm.setCommandListener(this);
			this.disp.setCurrent(frm);
		}
		else if (c == this.getans) {
			// Shows ans in an editable text field of up to 255 characters; edits there are not
			// written back.
			this.disp_tmp = this.disp.getCurrent();
			Form frm = new Form("Answer:");
			this.anstt= new TextField("ANS:", this.parent.ans, 255, TextField.ANY);
			frm.append(this.anstt);
			frm.addCommand(this.cancel);
			frm.setCommandListener(this);
			this.disp.setCurrent(frm);
		}
		else if (c == this.sett) {
			this.disp_tmp = this.disp.getCurrent();
			// Stored indices are clamped first, because setSelectedIndex throws for an index
			// outside the choice list.
			if (this.parent.format.fse > 3) this.parent.format.fse = 0;
			if (this.parent.dial > 2) this.parent.dial = 0;
			if (this.parent.nodial > 3) this.parent.nodial = 0;
			if (this.parent.fire > 2) this.parent.fire = 0;
			int def1;
			// Radians is choice 0 and Degrees choice 1.
			if (this.parent.rad ==true) def1=0;
			else def1=1;
			Form frm = new Form("Settings:");
			this.degrad= new ChoiceGroup("Angle:", ChoiceGroup.EXCLUSIVE);
			this.degrad.append("Radians", null);
			this.degrad.append("Degrees", null);
			this.degrad.setSelectedIndex(def1, true);
			this.dialb= new ChoiceGroup("Dial button:", ChoiceGroup.EXCLUSIVE);
			this.dialb.append("=", null);
			this.dialb.append("DEL", null);
			this.dialb.append("Insert", null);
			this.dialb.setSelectedIndex(this.parent.dial, true);
			this.nodialb= new ChoiceGroup("NoDial button:", ChoiceGroup.EXCLUSIVE);
			this.nodialb.append("None", null);
			this.nodialb.append("=", null);
			this.nodialb.append("DEL", null);
			this.nodialb.append("Insert", null);
			this.nodialb.setSelectedIndex(this.parent.nodial, true);
			this.fireb= new ChoiceGroup("Fire button:", ChoiceGroup.EXCLUSIVE);
			this.fireb.append("Insert", null);
			this.fireb.append("=", null);
			this.fireb.append("DEL", null);
			this.fireb.setSelectedIndex(this.parent.fire, true);
			this.otv= new ChoiceGroup("Right align", ChoiceGroup.MULTIPLE);
			this.otv.append("Right align answer",null);
			this.otv.setSelectedIndex(0, this.parent.otvet);
			// The order of these entries is the order in which ok2 reads them back with
			// isSelected.
			this.punkty = new ChoiceGroup("Commands:", ChoiceGroup.MULTIPLE);
			this.punkty.append("=", null);
			this.punkty.append("DEL", null);
			this.punkty.append("ANS -> X", null);
			this.punkty.append("ANS -> Y", null);
			this.punkty.append("Constants", null);
			this.punkty.append("Number Format", null);
			this.punkty.append("ANS to text", null);
			this.punkty.append("ANS to A/b", null);
			this.punkty.append("ANS to a b/c", null);
			this.punkty.append("Clear", null);
			this.punkty.setSelectedIndex(0, this.parent.isequal);
			punkty.setSelectedIndex(1, this.parent.isdel);
			punkty.setSelectedIndex(2, this.parent.isansx);
			punkty.setSelectedIndex(3, this.parent.isansy);
			punkty.setSelectedIndex(4, this.parent.isconst);
			punkty.setSelectedIndex(5, this.parent.isnumber);
			punkty.setSelectedIndex(6, this.parent.isanstotext);
			punkty.setSelectedIndex(7, this.parent.isanstoab);
			punkty.setSelectedIndex(8, this.parent.isanstoabc);
			punkty.setSelectedIndex(9, this.parent.isclear);
			frm.append(this.degrad);
			frm.append(this.dialb);
			frm.append(this.nodialb);
			frm.append(this.fireb);
			frm.append(this.otv);
			frm.append(this.punkty);
			frm.addCommand(this.ok2);
			frm.addCommand(this.cancel);
			frm.setCommandListener(this);
			this.disp.setCurrent(frm);
		}
		else if (c == this.number) {
			this.disp_tmp = this.disp.getCurrent();
			// Same clamping as for Settings, so the form opens on a valid choice.
			if (this.parent.format.fse > 3) this.parent.format.fse = 0;
			if (this.parent.format.precision > 16) this.parent.format.precision = 16;
			Form frm = new Form("Number Format:");
			this.frmt = new ChoiceGroup("Number Format:", ChoiceGroup.EXCLUSIVE);
			this.frmt.append("None", null);
			this.frmt.append("FIX", null);
			this.frmt.append("SCI", null);
			this.frmt.append("ENG", null);
			this.frmt.setSelectedIndex(this.parent.format.fse, true);
			// The field holds two characters, enough for the cap of 16.
			this.prec= new TextField("Precision:", Integer.toString(this.parent.format.precision), 2, TextField.NUMERIC);
			frm.append(this.frmt);
			frm.append(this.prec);
			frm.addCommand(this.ok);
			frm.addCommand(this.cancel);
			frm.setCommandListener(this);
			this.disp.setCurrent(frm);
		}
		else if (c == this.clear) {
			this.left=0;
			this.right=0;
			this.ins=false;
			this.level = 0;
			this.parent.str1[his] = "";
			this.parent.str2[his] = "";
			this.cur=0;
			this.pos1=0;
			this.pos2=0;
			this.pos3=0;
			this.parent.ans = "";
			this.drawfull = true;
			this.repaint();
		}
		else if (c == this.exit) {
			try {
			// Exit is handed to the parent, and a failure is shown as an alert.
			this.parent.destroyApp(false);
			}
			catch (Exception ex) {
			    this.HandleError(ex, "destroyApp");
                        }
        }
}

// Parses one operand at pos: prefix functions, the number itself and the operators binding tighter than + and -
public Real get_num(String s, int flag, boolean skip) {
	// Leaves pos on the '_' or ')' after the operand, or past the end of s. flag tells where the
	// call sits: 0 for a term read by get_ans, which also applies '_*' and '_/'; 1 for a function
	// argument or the right side of '*' or '/'; 2 for the right side of '_V' or '_Q', which takes
	// no further power. skip marks the right side of '*' and '/', letting it still contain
	// implicit products and powers. Any failure sets error, returns zero and moves pos to the end
	// so every caller stops.
	Real number = new Real(Real.ZERO);
	Real pi = new Real(Real.PI);
	Real n2 = new Real(2);
	int tmp, tmp2, tmp3, stop, found;
	boolean end = false;
	try {
	// A prefix letter is consumed and its argument read with flag 1. The argument therefore takes
	// powers but not '*' or '/', so a function binds tighter than a product.
	switch (s.charAt(this.pos)) {
		default:
		break;
		case 'x':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.exp();
			end = true;
		break;
		case 'v':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.sqrt();
			end = true;
		break;
                // W reads the decimal answer kept in rezerv, and X and Y read the stored
                // variables; an empty one reads as zero.
                case 'W':
			this.pos++;
                        if(this.rezerv.length()>0) number.assign(this.rezerv, 10);
                        else number.assign(Real.ZERO);
			end = true;
		break;
         	case 'X':
			this.pos++;
                        if(this.parent.px.length()>0) number.assign(this.parent.px, 10);
                        else number.assign(Real.ZERO);
			end = true;
		break;
         	case 'Y':
			this.pos++;
                        if(this.parent.py.length()>0) number.assign(this.parent.py, 10);
                        else number.assign(Real.ZERO);
			end = true;
		break;
		// A bracket is evaluated by get_ans with flag true, which returns with pos just past the
		// matching ')'.
		case '(':
			this.pos++;
			number.assign(this.get_ans(s, true));
			end = true;
		break;
		case 'n':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.ln();
			end = true;
		break;
		case 'g':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.log10();
			end = true;
		break;
		case 'p':
			this.pos++;
			number.assign(pi);
			end = true;
		break;
		case 'd':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.exp10();
			end = true;
		break;
		case 'b':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.abs();
			end = true;
		break;
		// In degree mode, the argument is scaled by pi/180 first, e.g. 30 becomes pi/6 before sin.
		case 's':
			this.pos++;
			if (this.parent.rad == true) {
				number.assign(this.get_num(s, 1, false));
				number.sin();
			}
			else {
				number.assign(this.get_num(s, 1, false));
				number.mul(pi);
				number.div(180);
				number.sin();
			}
			end = true;
		break;
		case 'c':
			this.pos++;
			if (this.parent.rad == true) {
				number.assign(this.get_num(s, 1, false));
				number.cos();
			}
			else {
				number.assign(this.get_num(s, 1, false));
				number.mul(pi);
				number.div(180);
				number.cos();
			}
			end = true;
		break;
		case 't':
			this.pos++;
			if (this.parent.rad == true) {
				number.assign(this.get_num(s, 1, false));
				number.tan();
			}
			else {
				number.assign(this.get_num(s, 1, false));
				number.mul(pi);
				number.div(180);
				number.tan();
			}
			end = true;
		break;
		case 'm':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.neg();
			end = true;
		break;
		// In degree mode, inverse functions convert their result back with 180/pi.
		case 'i':
			this.pos++;
			if (this.parent.rad == true) {
				number.assign(this.get_num(s, 1, false));
				number.asin();
			}
			else {
				number.assign(this.get_num(s, 1, false));
				number.asin();
				number.mul(180);
				number.div(pi);
			}
			end = true;
		break;
		case 'o':
			this.pos++;
			if (this.parent.rad == true) {
				number.assign(this.get_num(s, 1, false));
				number.acos();
			}
			else {
				number.assign(this.get_num(s, 1, false));
				number.acos();
				number.mul(180);
				number.div(pi);
			}
			end = true;
		break;
		case 'a':
			this.pos++;
			if (this.parent.rad == true) {
				number.assign(this.get_num(s, 1, false));
				number.atan();
			}
			else {
				number.assign(this.get_num(s, 1, false));
				number.atan();
				number.mul(180);
				number.div(pi);
			}
			end = true;
		break;
		case 'C':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.cosh();
			end = true;
		break;
		case 'S':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.sinh();
			end = true;
		break;
		case 'T':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.tanh();
			end = true;
		break;
		case 'A':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.atanh();
			end = true;
		break;
		case 'I':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.asinh();
			end = true;
		break;
		case 'O':
			this.pos++;
			number.assign(this.get_num(s, 1, false));
			number.acosh();
			end = true;
		break;
	}
            // Reads the numeric literal, if any, and handles letters found inside the term as
            // implicit multiplication.
            if(this.pos < s.length()) {
                // For the right side of '*' or '/', the scan runs as at top level, so implicit
                // products inside it chain; flag is restored to 1 afterwards.
                if ((flag > 0)&&(skip == true)) flag = 0;
                do {
                        // tmp: end of the current term ('_' or ')'), tmp3: next function prefix, tmp2: next constant
                        tmp = s.indexOf('_', this.pos);
                        tmp2= s.indexOf(')', this.pos);
                        if((tmp2>0)&&(tmp2<tmp)) tmp=tmp2;
                        else if ((tmp2>0)&&(tmp<0)) tmp=tmp2;
                        if (tmp >= 0) tmp3 = tmp;
                        else tmp3 = s.length();
                        stop = tmp3;
                        tmp2 = tmp3;
                        // Prefix letters are searched only from pos to the end of the term, and a
                        // match at index 0 is ignored.
                        for(int i=0; i<this.pref.length(); i++) {
                            found = s.indexOf(this.pref.charAt(i), this.pos);
                            if((found>0)&&(found<tmp3)) tmp3=found;
                        }
                // Because pref holds every pref2 letter, tmp2 is never before tmp3, and tmp2 <=
                // tmp3 means the nearest letter is a no-argument value.
                if(flag>0) {
                    for(int i=0; i<this.pref2.length(); i++) {
                            found = s.indexOf(this.pref2.charAt(i), this.pos);
                            if((found>0)&&(found<tmp2)) tmp2=found;
                        }
                    }
                if(tmp3 < stop) {
                    // Inside an argument, a literal followed by a value multiplies: an argument of
                    // 2 followed by 'p' gives 2 times pi.
                    if ((flag>0)&&(tmp2>0)&&(tmp2<=tmp3)&&(tmp2 != stop)) {
                            if(end==false) {
                                    number.assign(s.substring(this.pos, tmp2),10);
                                    this.pos=tmp2;
                            }
                            number.mul(this.get_num(s, 1, false));
                    }
                    else if ((flag>0)&&(tmp2>0)&&(tmp2>tmp3)) {
		    	if(end==false) {
	    			number.assign(s.substring(this.pos, tmp3),10);
	    			this.pos=tmp3;
	    			}
			}
			else if (flag == 0) {
				if(end==false) {
	    			number.assign(s.substring(this.pos, tmp3),10);
	    			this.pos=tmp3;
	    			}
	                        number.mul(this.get_num(s, 1, true));
	    		}
			else if(end == false) {
				number.assign(s.substring(this.pos, tmp3),10);
				this.pos=tmp3;
			}
		    end=true;
		}
		else if (end==false) {
			if ((tmp > 0)&&(this.pos < tmp)) {
                                    number.assign(s.substring(this.pos, tmp),10);
                                    this.pos=tmp;
                                    end=true;
                            }
			else if ((tmp< 0)&&(this.pos < s.length())) {
				number.assign(s.substring(this.pos, s.length()),10);
				// At the end of the string, pos goes one past the length, which ends every
				// caller's loop.
				this.pos= s.length()+1;
				end=true;
				}
			tmp3 = stop;
			}
	} while ((tmp3 != stop)&&(flag == 0));
        if(skip == true) flag=1;
            }
	// An argument or right operand with neither a literal nor a prefix is an error, e.g. a
	// function letter at the very end of the line.
	if((flag>0)&&(end==false)) {
            this.error=true;
	    number.assign(Real.ZERO);
	    this.pos= s.length();
	    return number;
	}
	else if((this.pos < s.length()-1 )&&(s.charAt(this.pos+1) == 'q')) {
		number.sqr();
		this.pos=this.pos+2;
	}
	else if((this.pos < s.length()-1 )&&(s.charAt(this.pos+1) == '!')) {
	        // The value is re-read from its default text form before the integer test, so digits
	        // beyond what toString prints do not block a factorial. A non-integer is an error.
	        number.assign(number.toString());
		if(number.isIntegral() == false) {
                    this.error = true;
	            number.assign(Real.ZERO);
	            this.pos= s.length();
	            return number;
                }
                number.fact();
		this.pos=this.pos+2;
	}
	// Binary operators are also read one character after the '_'. '*' and '/' apply only at flag
	// 0, so a*b*c is evaluated left to right by this loop. '_V' and '_Q' are skipped at flag 2, so
	// an exponent takes no further power and powers also chain left to right.
	while(this.pos < s.length()-1) {
		if((s.charAt(this.pos+1) == '*')&&(flag == 0)) {
			if(end==true) {
				this.pos=this.pos+2;
				number.mul(this.get_num(s, 1, true));
			}
			else {
                            this.error=true;
	                    number.assign(Real.ZERO);
	                    this.pos= s.length();
	                    return number;
			}
		}
		else if((s.charAt(this.pos+1) == '/')&&(flag == 0)) {
			if(end==true) {
				this.pos=this.pos+2;
				number.div(this.get_num(s, 1, true));
			}
			else {
                            this.error=true;
	                    number.assign(Real.ZERO);
	                    this.pos= s.length();
	                    return number;
			}
		}
		else if ((s.charAt(this.pos+1) == 'V')&&((flag != 2)||(skip==true))) {
			if(end==true) {
				this.pos=this.pos+2;
				n2.assign(number);
				number.assign(this.get_num(s, 2, false));
				number.nroot(n2);
			}
			else {
                            this.error=true;
	                    number.assign(Real.ZERO);
	                    this.pos= s.length();
	                    return number;
			}
		}
		else if ((s.charAt(this.pos+1) == 'Q')&&((flag != 2)||(skip==true))) {
			if(end==true) {
				this.pos=this.pos+2;
				number.pow(this.get_num(s, 2, false));
			}
			else {
                            this.error=true;
	                    number.assign(Real.ZERO);
	                    this.pos= s.length();
	                    return number;
			}
		}
		else
		{
                    break;
                }
	}
	// A NaN result is reported as an error with the value zero.
	if (number.isNan() == false)
	{
            return number;
        }
	else {
            this.error=true;
	    number.assign(Real.ZERO);
	    this.pos= s.length();
	    return number;
	}
        }
        catch (Exception ex)
        {
            this.error=true;
	    number.assign(Real.ZERO);
	    this.pos= s.length();
	    return number;
        }
}

// Evaluates a sum of terms separated by "_+" and "_-" up to the end of the string or the closing bracket
public Real get_ans(String s, boolean flag) {
	// ans takes the first term, tmp holds the latest term and sign holds the operator before it;
	// each new operator first folds the pending tmp into ans. sign starts as '_', meaning nothing
	// is pending. A line that starts with '_-' subtracts its term from an ans of zero, which gives
	// unary minus. flag is true inside brackets.
	int sign = '_';
	Real tmp = new Real(Real.ZERO);
	Real ans = new Real(Real.ZERO);
	boolean equal = false;
	boolean one = false;
	try {
		while(this.pos < s.length()) {
			if (s.charAt(this.pos) == '_') {
				this.pos++;
				// Any character after '_' other than '+' or '-' is an error here; the other
				// operators are consumed by get_num before control returns.
				switch (s.charAt(this.pos)) {
					case '+':
						// First operator: only its term is read, since ans already holds the left
						// side, or zero.
						if (one == false){
							this.pos++;
							tmp.assign(this.get_num(s, 0, false));
							sign='+';
							one=true;
						}
						else {
							// Later operators apply the previous pending term. In 1_+2_-3, 2 is
							// added to 1 when '_-' arrives, and 3 is subtracted at the end.
							if (sign == '+'){
								ans.add(tmp);
								sign='+';
								this.pos++;
								tmp.assign(this.get_num(s, 0, false));
						}
						else if (sign == '-'){
								ans.sub(tmp);
								sign = '+';
								this.pos++;
								tmp.assign(this.get_num(s, 0, false));
							}
						}
					break;
					case '-':
						if (one == false){
							this.pos++;
							tmp.assign(this.get_num(s, 0, false));
							sign='-';
							one=true;
						}
						else {
							if (sign == '+'){
								ans.add(tmp);
								sign='-';
								this.pos++;
								tmp.assign(this.get_num(s, 0, false));
							}
							else if (sign == '-'){
								ans.sub(tmp);
								sign = '-';
								this.pos++;
								tmp.assign(this.get_num(s, 0, false));
							}
						}
					break;
					default:
						this.error=true;
	                    ans.assign(Real.ZERO);
			    this.pos= s.length();
	                    return ans;
				}
			}
			else if(s.charAt(this.pos) == ')') {
				// A ')' closes this level after folding in the pending term.
				if (sign=='+') {
					ans.add(tmp);
					tmp.assign(Real.ZERO);
				}
				else if (sign == '-'){
					ans.sub(tmp);
					tmp.assign(Real.ZERO);
				}
			// At top level, pos steps back so that the pos++ below leaves it on the ')'. Inside
			// brackets, the pos++ steps past the ')' for get_num.
			if(flag == false) {
				this.pos--;
				}
				break;
			}
			else if (equal == false){
				// The first term goes straight into ans.
				ans.assign(this.get_num(s, 0, false));
				equal = true;
			}
			else if (one == false) {
				// A term that follows another with no operator between them multiplies, e.g. a
				// value right after a closing bracket.
				ans.mul(this.get_num(s, 0, false));
			}
			else{
				tmp.mul(this.get_num(s, 0, false));
				one = true;
			}
		}
		// Steps past the closing ')' of a bracket; at the end of the string it only moves pos
		// further past the end.
		this.pos++;
			// Folds in the last pending term; tmp is already zero if a ')' has done so.
			if(one==true){
				if (sign=='+') {
					ans.add(tmp);
					tmp.assign(Real.ZERO);
				}
				else if (sign == '-'){
					ans.sub(tmp);
					tmp.assign(Real.ZERO);
				}
				else {
					ans.mul(tmp);
					tmp.assign(Real.ZERO);
				}
			}
			if (ans.isNan() == false)
			{
                            return ans;
                        }
			else {
                            this.error=true;
	                    ans.assign(Real.ZERO);
	                    this.pos= s.length();
	                    return ans;
			}
	}
	catch (Exception ex)
	{
        this.error=true;
	    ans.assign(Real.ZERO);
	    this.pos= s.length();
	    return ans;
        }
    }
}
