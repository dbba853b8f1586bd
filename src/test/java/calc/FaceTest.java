/*
 * Drives the calculator end to end the way a user would. The static midlet is started once in the
 * headless emulator and shared by every test, so clean() resets the history, the memories, the
 * number format and the current line before each test. The helpers turn symbols into key presses
 * (type), send the canvas's commands (command) and wait for screens (shown). Each test then checks
 * the fields of Stud and face directly. job14 exits the MIDlet and starts a new one, so later
 * tests find a live midlet again.
 */
package calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs calc.Stud in MicroEmulator's headless emulator and drives its face as a user does: key
 * codes and the canvas's own commands.
 */
public class FaceTest {
	/**
	 * Shared by all tests and started lazily in clean(); any state a test changes here carries
	 * into the next test unless it is reset.
	 */
	static Stud midlet;
	face f;

	static void start() {
		// With the system class loader the MIDlet's classes are the test's own, so the cast to
		// Stud on the next line succeeds.
		Headless.main(new String[] {"--appclassloader", "system", "calc.Stud"});
		midlet = (Stud) MIDletBridge.getCurrentMIDlet();
	}

	@Before
	public void clean() {
		if (midlet == null) start();
		// startApp may not have shown the face yet, so this polls for it instead of reading the
		// current screen once.
		Displayable d = shown(face.class);
		f = (face) d;
		for (int i = 0; i < 9; i++) {
			midlet.str1[i] = "";
			midlet.str2[i] = "";
		}
		// Resetting the history index makes typing go to slot 0 again.
		f.his = 0;
		midlet.px = "";
		midlet.py = "";
		// These match the NumberFormat defaults, so a format test cannot change the answers of
		// later tests.
		midlet.format.fse = 0;
		midlet.format.precision = 15;
		// Clear empties the current line and ans, as job12 checks, while the history slots cleared
		// above stay empty.
		f.commandAction(f.clear, f);
	}

	/** Waits for the emulator to show a screen of this type. */
	Displayable shown(Class<?> type) {
		// 500 polls of 10 ms each give the emulator about five seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (type.isInstance(d)) return d;
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("not shown: " + type + ", shown: " + Display.getDisplay(midlet).getCurrent());
	}

	void keys(int... codes) {
		// Calls keyPressed directly, so each key is handled before the next line of the test runs.
		for (int code : codes) f.keyPressed(code);
	}

	int game(int action) {
		// Game actions map to device-specific key codes, so the tests ask the canvas for them
		// instead of hard-coding values.
		return f.getKeyCode(action);
	}

	/** Types each symbol with its key, pressing # for its level first. */
	void type(String symbols) {
		for (char c : symbols.toCharArray()) {
			// Every symbol must be in f.keys, which holds 12 symbols per level; the index picks
			// both the level and the key.
			int i = f.keys.indexOf(c);
			for (int level = 0; level < i / 12; level++) keys(Canvas.KEY_POUND);
			// For example, index 13 gives one # press and then k = 2, which is KEY_NUM2; k = 10
			// and k = 11 map to * and 0.
			int k = i % 12 + 1;
			keys(k == 10 ? Canvas.KEY_STAR : k == 11 ? Canvas.KEY_NUM0 : Canvas.KEY_NUM0 + k);
		}
	}

	void command(javax.microedition.lcdui.Command c) {
		f.commandAction(c, f);
	}

	/** Types a fresh line and presses = . */
	String eval(String symbols) {
		// Clearing first makes the result depend only on these symbols; the answer is read back as
		// the text kept in ans.
		command(f.clear);
		type(symbols);
		command(f.enter);
		return midlet.ans;
	}

	int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masking drops the alpha byte, so the pixel compares with plain 0xRRGGBB colours.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void job01StartShowsTheCalculator() throws Exception {
		// All ten menu switches in Stud start true, and the menu holds 13 commands.
		assertEquals(13, menu().size());
		Image img = Image.createImage(f.getWidth(), f.getHeight());
		f.paint(img.getGraphics());
		assertEquals(0x000000, pixel(img, 10, 2));
		assertEquals(0xffffff, pixel(img, f.getWidth() - 1, 10));
		assertEquals(0x14838d, pixel(img, f.getWidth() / 2 + 20, 40));
		// The first key cell holds the icon of key 1, a light label on the dark cell.
		int x = f.getWidth() / 48, w = (f.getWidth() - 4 * x) / 3;
		// The key grid starts below the 47-pixel top area, and h is the height of each of its four
		// rows.
		int y = 47 + (f.getHeight() - 50) / 40, h = (f.getHeight() - 48 - 4 * (y - 47)) / 4;
		assertEquals(0xebebeb, pixel(img, x + w / 2 - 11, y + h / 2 - 4));
	}

	@Test
	public void job02TypingWithLevels() {
		// # raises the level by one, and the next key press drops it back to 0.
		keys(Canvas.KEY_NUM2, Canvas.KEY_POUND);
		assertEquals(1, f.level);
		keys(Canvas.KEY_NUM2);
		assertEquals(0, f.level);
		// Four # presses wrap the level back to 0, so there are four levels.
		keys(Canvas.KEY_NUM3, Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_POUND);
		assertEquals(0, f.level);
		keys(Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_POUND, Canvas.KEY_NUM1, Canvas.KEY_NUM1);
		assertEquals("2*3S1", midlet.str2[0]);
		// str2 holds the plain line, and str1 is the same line with the cursor mark shown.
		assertEquals("2_*3S1", midlet.str1[0]);
		type("1234567890123456789012345");
		// At 8 pixels per character the cursor column stops at the last visible cell. The other 25
		// - (cur - 5) characters scroll, so cur + pos3 equals the 30 characters typed.
		assertEquals(f.getWidth() / 8 - 1, f.cur);
		assertEquals(30 - f.cur, f.pos3);
	}

	@Test
	public void job03Evaluate() {
		assertEquals("14", eval("2+3*4"));
		command(f.clear);
		type("1+1");
		// Key code -10 evaluates the line just like the enter command.
		keys(-10);
		assertEquals("2", midlet.ans);
	}

	@Test
	public void rulesOfPrecedenceAndImplicitProducts() {
		// Q binds tighter than * and groups from the right: 2Q3Q2 is 2^9 = 64. A number next to a
		// bracket, constant or function multiplies it, and s2p takes the whole product 2p as its
		// argument.
		assertEquals("18", eval("2*3Q2"));
		assertEquals("64", eval("2Q3Q2"));
		assertEquals("14", eval("2(3+4)"));
		assertEquals("6.28318530717959", eval("2p"));
		assertEquals("1", eval("2s30"));
		assertEquals("2.3504023872876", eval("2S1"));
		assertEquals("3.08616126963049", eval("2C1"));
		assertEquals("0.10944260690632", eval("s2p"));
		assertEquals("-1", eval("2-3"));
		assertEquals("1.5", eval("6/2/2"));
	}

	@Test
	public void rulesOfFunctions() {
		assertEquals("9", eval("3q"));
		assertEquals("4", eval("v16"));
		assertEquals("2", eval("3V8"));
		assertEquals("-2", eval("3Vm8"));
		assertEquals("120", eval("5!"));
		assertEquals("2.71828182845905", eval("x1"));
		assertEquals("100", eval("d2"));
		assertEquals("3", eval("g1000"));
		assertEquals("1", eval("nx1"));
		assertEquals("5", eval("bm5"));
		assertEquals("0", eval("T0+I0+O1+A0"));
	}

	@Test
	public void rulesOfDegreesAndRadians() {
		assertEquals("0.5", eval("s30"));
		assertEquals("0.5", eval("c60"));
		assertEquals("1", eval("t45"));
		assertEquals("30", eval("i0.5"));
		assertEquals("60", eval("o0.5"));
		assertEquals("45", eval("a1"));
		// The try/finally restores degrees even when an assert fails, because the midlet is shared
		// by every test.
		midlet.rad = true;
		try {
			assertEquals("0.841470984807897", eval("s1"));
			assertEquals("0.785398163397448", eval("a1"));
		}
		finally {
			midlet.rad = false;
		}
	}

	@Test
	public void rulesOfErrors() {
		// An unbalanced bracket gives ERR.(...; other failures give ERR, and an empty line
		// evaluates to 0.
		assertEquals("ERR.(...", eval("(2"));
		assertEquals("ERR.(...", eval(")("));
		assertEquals("ERR", eval("2+"));
		assertEquals("ERR", eval("2.5!"));
		assertEquals("ERR", eval("1/0"));
		assertEquals("ERR", eval("n0"));
		assertEquals("0", eval(""));
	}

	@Test
	public void job04EditDeleteAndOverwrite() {
		type("1+2");
		keys(game(Canvas.LEFT), game(Canvas.LEFT));
		assertEquals(1, f.pos2);
		// FIRE switches insert mode on, so the next symbol is inserted at the cursor instead of
		// overwriting.
		keys(game(Canvas.FIRE));
		assertTrue(f.ins);
		type("*");
		assertEquals("1*2", midlet.str2[0]);
		assertEquals("1_*2", midlet.str1[0]);
		keys(game(Canvas.LEFT));
		command(f.del);
		assertEquals("12", midlet.str2[0]);
		assertEquals("12", midlet.str1[0]);
		keys(game(Canvas.RIGHT), game(Canvas.RIGHT));
		type("-");
		// Key code -8 removes the - just typed at the end of the line.
		keys(-8);
		assertEquals("12", midlet.str2[0]);
		assertEquals("12", midlet.str1[0]);
		type("3456789012");
		for (int i = 0; i < 9; i++) keys(game(Canvas.LEFT));
		assertEquals(2, f.pos2);
	}

	@Test
	public void job05History() {
		type("5");
		// DOWN pushes the line into slot 1 and opens an empty slot 0.
		keys(game(Canvas.DOWN));
		assertEquals("", midlet.str2[0]);
		assertEquals("5", midlet.str2[1]);
		type("7");
		keys(game(Canvas.DOWN));
		type("9");
		keys(game(Canvas.UP), game(Canvas.UP));
		assertEquals(2, f.his);
		// Enter evaluates the recalled slot, moves it to slot 0 and shifts the newer lines down.
		command(f.enter);
		assertEquals(0, f.his);
		assertEquals("5", midlet.ans);
		assertEquals("5", midlet.str2[0]);
		assertEquals("9", midlet.str2[1]);
		assertEquals("7", midlet.str2[2]);
		keys(game(Canvas.UP), game(Canvas.DOWN), game(Canvas.DOWN));
		assertEquals("", midlet.str2[0]);
		assertEquals("5", midlet.str2[1]);
	}

	@Test
	public void job06Memory() {
		eval("5");
		command(f.xans);
		assertEquals("5", midlet.px);
		// An ERR answer is not stored: px keeps 5 and py stays empty, while a 0 answer is stored.
		eval("1/0");
		command(f.xans);
		command(f.yans);
		assertEquals("5", midlet.px);
		assertEquals("", midlet.py);
		eval("0");
		command(f.yans);
		assertEquals("0", midlet.py);
		eval("2.5");
		command(f.yans);
		assertEquals("7.5", eval("X+Y"));
	}

	@Test
	public void job07Constants() {
		type("2*");
		command(f.cnst);
		assertSame(f.list, shown(List.class));
		// Entry 10 of the constants list inserts 299792458 at the cursor.
		f.list.setSelectedIndex(10, true);
		f.commandAction(List.SELECT_COMMAND, f.list);
		shown(face.class);
		assertEquals("2*299792458", midlet.str2[0]);
		command(f.cnst);
		// Cancel returns to the face and leaves the line unchanged.
		f.commandAction(f.cancel, shown(List.class));
		shown(face.class);
		command(f.enter);
		assertEquals("599584916", midlet.ans);
	}

	void numberFormat(int fse, String precision) {
		command(f.number);
		shown(Form.class);
		f.frmt.setSelectedIndex(fse, true);
		f.prec.setString(precision);
		f.commandAction(f.ok, Display.getDisplay(midlet).getCurrent());
		shown(face.class);
	}

	@Test
	public void job08NumberFormat() {
		eval("1/3");
		// Applying a format rewrites the current ans at once, without pressing = again.
		numberFormat(1, "4");
		assertEquals("0.3333", midlet.ans);
		numberFormat(2, "3");
		assertEquals("3.333E-1", midlet.ans);
		eval("12345.678");
		numberFormat(3, "3");
		assertEquals("12.346E3", midlet.ans);
		eval("1/8");
		// FIX with precision 20 gives 16 places after the point.
		numberFormat(1, "20");
		assertEquals("0.1250000000000000", midlet.ans);
		numberFormat(0, "15");
		assertEquals("1E15", eval("d15"));
		// An empty Precision field keeps the precision and still applies the format.
		eval("1/8");
		numberFormat(1, "");
		assertEquals("0.125000000000000", midlet.ans);
	}

	Vector<?> menu() throws Exception {
		// Displayable offers no public way to list its commands, so its declared getCommands is
		// called through reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(f);
	}

	void settings(int angle, int fire, boolean clear, boolean ok) {
		command(f.sett);
		Displayable form = shown(Form.class);
		f.degrad.setSelectedIndex(angle, true);
		f.fireb.setSelectedIndex(fire, true);
		// Entry 9 of punkty is the Clear menu switch, as the menu checks in job09 show.
		f.punkty.setSelectedIndex(9, clear);
		f.commandAction(ok ? f.ok2 : f.cancel, form);
		shown(face.class);
	}

	@Test
	public void job09Settings() throws Exception {
		// Fire choice 1 makes FIRE evaluate the line, and clearing entry 9 removes Clear from the
		// menu.
		settings(0, 1, false, true);
		try {
			assertFalse(menu().contains(f.clear));
			assertTrue(menu().contains(f.enter));
			type("s1");
			keys(game(Canvas.FIRE));
			assertEquals("0.841470984807897", midlet.ans);
			settings(1, 0, true, false);
			assertFalse(menu().contains(f.clear));
			assertTrue(midlet.rad);
		}
		finally {
			// Restores radians off, the default fire and Clear in the menu, so later tests see the
			// defaults.
			settings(1, 0, true, true);
		}
		assertTrue(menu().contains(f.clear));
		assertEquals("0.5", eval("s30"));
	}

	@Test
	public void job10AnsToText() {
		eval("7*6");
		// getans copies ans into the anstt field of a form.
		command(f.getans);
		Form form = (Form) shown(Form.class);
		assertEquals("42", f.anstt.getString());
		f.commandAction(f.cancel, form);
		shown(face.class);
	}

	@Test
	public void job11Fractions() {
		eval("2.5");
		// drobans writes the answer as a mixed fraction and drobans2 as an improper fraction; W
		// then brings back the value 2.5.
		command(f.drobans);
		assertEquals("_2_1/2", midlet.ans);
		command(f.drobans2);
		assertEquals("_5/2", midlet.ans);
		assertEquals("5", eval("W*2"));
		command(f.clear);
		type("p");
		command(f.drobans);
		assertEquals("_E_3_16/113", midlet.ans);
		command(f.clear);
		type("m0.75");
		command(f.drobans2);
		assertEquals("_-3/4", midlet.ans);
		// A failed fraction leaves the next = a plain decimal.
		command(f.clear);
		type("1/0");
		command(f.drobans);
		assertEquals("ERR", midlet.ans);
		assertEquals("0.75", eval("3/4"));
	}

	@Test
	public void job12Clear() {
		type("5");
		keys(game(Canvas.DOWN));
		eval("7");
		// Clear empties slot 0 and ans but keeps the older history.
		command(f.clear);
		assertEquals("", midlet.str2[0]);
		assertEquals("", midlet.ans);
		assertEquals("5", midlet.str2[1]);
	}

	@Test
	public void job13About() {
		command(f.about);
		Form form = (Form) shown(Form.class);
		assertEquals("About:", form.getTitle());
		f.commandAction(f.cancel, form);
		shown(face.class);
	}

	@Test
	public void job14Exit() {
		Stud old = midlet;
		// Exit destroys the MIDlet, so start() runs again to give later tests a new one.
		command(f.exit);
		assertNotSame(old, MIDletBridge.getCurrentMIDlet());
		start();
	}
}
