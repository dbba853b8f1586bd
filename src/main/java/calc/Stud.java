package calc;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the calculator. face reads and writes the state kept here: the history
 * slots, the answer, the X and Y memories, the number format and the settings.
 */
public class Stud extends MIDlet {
	String[] str1 = new String[] {"", "", "", "", "", "", "", "", ""};
	String[] str2 = new String[] {"", "", "", "", "", "", "", "", ""};
	String ans = "";
	String px = "";
	String py = "";
	Real.NumberFormat format = new Real.NumberFormat();
	boolean rad = false;
	int dial = 0;
	int nodial = 0;
	int fire = 0;
	boolean otvet = false;
	// Menu switches: every command is in the menu at first.
	boolean isequal = true, isdel = true, isansx = true, isansy = true, isconst = true,
	isnumber = true, isanstotext = true, isanstoab = true, isanstoabc = true, isclear = true;
	face screen;

	protected void startApp() {
		if (this.screen == null) {
			this.screen = new face(Display.getDisplay(this), this);
		}
		else {
			Display.getDisplay(this).setCurrent(this.screen);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}
}
