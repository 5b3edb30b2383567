package com.jalvora.ihopi.cdudevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMessenger;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * What the user does with the app, each started as the program is (DeviceHost, the real service
 * bound, frames sent by UDP to port 9000), then the rules they rest on. The screen is 768 x 1024
 * (robolectric.properties): the portrait pictures are fitted at 0.8 with 64 px side margins, the
 * landscape one at 0.8 with 64 px top and bottom margins.
 */
@RunWith(RobolectricTestRunner.class)
public class CduDeviceTest {
	static final int NGX = 0x1f2733, TPX = 0x33261a, LAND = 0x1a302a; // placeholder pictures
	static final int BLACK = 0, WHITE = 0xffffff;

	DeviceHost host;
	/** Frames come from 127.0.0.2, so the service sends keys to 127.0.0.2:9000, its own socket. */
	DatagramSocket server;

	@Before
	public void startApp() throws Exception {
		// Each test is a new start of the app's process; Robolectric keeps static fields.
		for (String name : new String[] { "mDataReceived", "mRotation", "bMessageOn" }) {
			Field field = DeviceActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
		server = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		host = DeviceHost.start();
	}

	@After
	public void stopApp() {
		try {
			host.stop();
		} finally {
			server.close();
		}
	}

	// ---- what the user does ----

	@Test
	public void startShowsTitleFittedToScreen() throws Exception {
		assertEquals(0, host.activity().strlen);
		assertEquals(BLACK, pixel(30, 500)); // left margin
		assertEquals(NGX, pixel(100, 1000));
		assertTrue(count(WHITE, 150, 110, 650, 160) > 100);

		host.rotate();
		assertEquals(BLACK, pixel(500, 30)); // top margin
		assertEquals(LAND, pixel(900, 600));
		assertTrue(count(WHITE, 150, 160, 650, 215) > 100);

		host.stop(); // the port is free once the service's receive thread has left it
		DatagramSocket taken = null;
		for (int i = 0; taken == null; i++) {
			try {
				taken = new DatagramSocket(9000); // another program holds the port
			} catch (BindException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
		try (DatagramSocket holder = taken) {
			host = DeviceHost.start(); // still starts, and stopApp can stop it
			assertEquals(LAND, pixel(900, 600));
		}
	}

	@Test
	public void frameIsDrawnWithColoursAndLamps() throws Exception {
		byte[] frame = frame(2);
		for (int column = 0; column < 24; column++) {
			cell(frame, column, 0, '#', 2, 0);
		}
		for (int lamp = 1015; lamp <= 1019; lamp++) {
			frame[lamp] = 1;
		}
		deliver(frame);

		assertTrue(count(0x00ff00, 170, 70, 605, 105) > 200);
		assertEquals(0, count(WHITE, 0, 0, 768, 1024)); // the title is gone
		assertLamp(608, 689, 0xe0b000); // EXEC
		assertLamp(47, 871, 0x4a90ff); // CALL
		assertLamp(45, 978, 0xe03c3c); // FAIL
		assertLamp(732, 871, 0xf07c00); // MSG
		assertLamp(730, 971, 0x3cc03c); // OFST
	}

	@Test
	public void viewCodesFlipBetweenPictures() throws Exception {
		Bitmap tpx = Bitmap.createBitmap(768, 1024, Bitmap.Config.ARGB_8888);
		flipper().getChildAt(1).draw(new Canvas(tpx)); // before any frame: the test grid
		assertTrue(count(tpx, WHITE, 170, 90, 600, 550) > 2000);

		deliver(frame(4));
		assertEquals(1, flipper().getDisplayedChild());
		assertTrue(startX(flipper().getInAnimation()) > 0); // push left: comes in from the right
		host.run(400);
		assertEquals(TPX, pixel(100, 1000));

		deliver(frame(1));
		assertEquals(1, flipper().getDisplayedChild());

		deliver(frame(2));
		assertEquals(0, flipper().getDisplayedChild());
		assertTrue(startX(flipper().getInAnimation()) < 0); // push right
		host.run(400);
		assertEquals(NGX, pixel(100, 1000));
	}

	@Test
	public void keyIsSentToWhereFramesCameFrom() throws Exception {
		Message registration = ShadowMessenger.getLastMessageSent();
		tapRef(140, 657); // key 13 before the first frame: a click, nothing sent
		assertEquals(1, host.clicks);
		assertSame(registration, ShadowMessenger.getLastMessageSent());

		deliver(frame(2));
		assertEquals(InetAddress.getByName("127.0.0.2"), host.service.get().ServerAddress);
		tapRef(140, 657);
		assertEquals(2, host.clicks);
		Message key = ShadowMessenger.getLastMessageSent();
		assertEquals(1, key.what);
		assertArrayEquals(new byte[] { 1, 1, 0, 2, 2, 13 }, (byte[]) key.obj);
		// The key frame went out by UDP to 127.0.0.2:9000 and came in from this machine.
		waitFor(() -> InetAddress.getLoopbackAddress().equals(host.service.get().ServerAddress));

		// A send that fails (here a key frame shorter than 6 bytes) leaves later keys going out.
		deliver(frame(2));
		Message shortKey = Message.obtain(null, 1, new byte[] { 1, 1, 0, 2, 2 });
		new Messenger(host.service.get().onBind(null)).send(shortKey);
		host.run(300);
		tapRef(140, 657);
		waitFor(() -> InetAddress.getLoopbackAddress().equals(host.service.get().ServerAddress));
	}

	@Test
	public void messageLampSoundsAlarmUntilTurnedOff() throws Exception {
		byte[] frame = frame(2);
		frame[1018] = 1;
		deliver(frame);
		waitFor(() -> host.alarms > 0);

		deliver(frame(2));
		int alarms = host.alarms;
		host.run(4500);
		assertEquals(alarms, host.alarms);
	}

	@Test
	public void rotationKeepsFrameViewAndService() throws Exception {
		byte[] frame = frame(4);
		cell(frame, 0, 0, 'R', 0, 0);
		deliver(frame);
		DataConService service = host.service.get();

		host.rotate();
		assertEquals('R', host.activity().strbuf[5]);
		assertEquals(1, flipper().getDisplayedChild());
		assertEquals(LAND, pixel(900, 600));
		assertTrue(count(WHITE, 80, 60, 130, 130) > 20); // the R, top left of the display

		deliver(frame(4)); // the bound service still reaches the new activity
		assertEquals(' ', host.activity().strbuf[5]);
		assertSame(service, host.service.get());

		host.rotate();
		assertEquals(1, flipper().getDisplayedChild());
		assertEquals(TPX, pixel(100, 1000));
	}

	@Test
	public void backTwiceWithinTwoSecondsEndsProcess() {
		host.back();
		assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
		host.run(2100);
		host.back(); // the first press was forgotten
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		host.back();
		assertTrue(host.ended);
	}

	// ---- the rules they rest on ----

	@Test
	public void touchesMapToKeysInEachLayout() throws Exception {
		deliver(frame(2)); // NGX portrait
		assertKey(45, 170, 2, 1);
		assertKey(750, 490, 2, 12);
		assertKey(640, 740, 2, 23);
		assertKey(120, 800, 2, 24);
		assertKey(250, 900, 2, 27);
		assertKey(440, 900, 2, 46);
		assertKey(200, 1200, 2, 38);
		assertKey(440, 1120, 2, 61);
		assertNoKey(400, 300); // the screen, between the key columns
		assertNoKey(760, 1000);

		deliver(frame(4)); // TPX portrait
		assertKey(35, 180, 4, 1);
		assertKey(760, 520, 4, 12);
		assertKey(200, 740, 4, 19);
		assertKey(680, 900, 4, 49);
		assertKey(440, 1150, 4, 61);
		assertNoKey(400, 580);
		assertNoKey(650, 660);

		host.rotate(); // one landscape layout, side keys only
		assertKey(50, 160, 4, 1);
		assertKey(1200, 680, 4, 12);
		assertNoKey(600, 400);
		assertNoKey(50, 220);
	}

	@Test
	public void landscapeKeyBeforeAnyFrameDoesNotStopLaterSends() throws Exception {
		host.rotate();
		tapRef(50, 160); // no server known yet
		host.run(300);
		deliver(frame(2));
		tapRef(50, 160);
		waitFor(() -> InetAddress.getLoopbackAddress().equals(host.service.get().ServerAddress));
	}

	@Test
	public void framesWithOtherHeadersOrCodesAreStoredNotDrawn() throws Exception {
		deliver(frame(2));
		Bitmap drawn = host.screen.copy(Bitmap.Config.ARGB_8888, false);

		byte[] other = frame(4);
		other[2] = 2;
		cell(other, 0, 0, 'X', 0, 0);
		deliver(other);
		assertEquals('X', host.activity().strbuf[5]);
		assertEquals(0, flipper().getDisplayedChild());
		assertTrue(drawn.sameAs(host.screen));

		byte[] code3 = frame(3);
		cell(code3, 0, 0, 'Y', 0, 0);
		deliver(code3);
		assertEquals('Y', host.activity().strbuf[5]);
		assertTrue(drawn.sameAs(host.screen));

		byte[] held = host.activity().strbuf;
		send(new byte[1000]); // only packets over 1000 bytes are frames
		host.run(300);
		assertSame(held, host.activity().strbuf);
		assertEquals('Y', held[5]);
	}

	@Test
	public void cellColoursAndOptions() throws Exception {
		byte[] frame = frame(2);
		int[] colours = { WHITE, 0x00ffff, 0x00ff00, 0xff00ff, 0xffbf00, 0xff0000 };
		for (int colour = 0; colour < 6; colour++) {
			cell(frame, 0, colour, '#', colour, 0);
		}
		deliver(frame);
		for (int colour : colours) {
			assertTrue(Integer.toHexString(colour), count(colour, 170, 70, 200, 250) > 20);
		}

		Bitmap grey = draw(5, 4); // grey wins over the colour code
		assertTrue(count(grey, Color.GRAY & WHITE, 170, 70, 200, 110) > 20);
		assertTrue(grey.sameAs(draw(0, 4)));
		assertTrue(count(draw(0, 2), Color.LTGRAY & WHITE, 165, 70, 200, 110) > 300); // reversed
		assertEquals(0, count(draw(0, 0), Color.LTGRAY & WHITE, 165, 70, 200, 110));
		assertTrue(ink(draw(0, 1)) * 10 < ink(draw(0, 0)) * 8); // small

		byte[] remapped = frame(2);
		byte[] shown = frame(2);
		byte[] from = { (byte) 234, (byte) 176, (byte) 161, (byte) 162 };
		byte[] to = { 38, 39, 42, 43 };
		for (int row = 0; row < 4; row++) {
			cell(remapped, 0, row, from[row], 0, 0);
			cell(shown, 0, row, to[row], 0, 0);
		}
		deliver(remapped);
		Bitmap first = host.screen.copy(Bitmap.Config.ARGB_8888, false);
		deliver(shown);
		assertTrue(first.sameAs(host.screen));
	}

	@Test
	public void lampsLightOnlyOnOneAndTpxHasItsOwn() throws Exception {
		byte[] frame = frame(2);
		for (int lamp = 1015; lamp <= 1019; lamp++) {
			frame[lamp] = 2;
		}
		deliver(frame);
		assertEquals(NGX, pixel(sx(612), sy(693)));

		frame = frame(4);
		for (int lamp = 1015; lamp <= 1019; lamp++) {
			frame[lamp] = 1;
		}
		deliver(frame);
		host.run(400);
		assertLamp(609, 694, 0xf0e050); // EXEC
		assertLamp(25, 887, 0x40c8c8); // DSPY
		assertLamp(742, 883, 0xff70b0); // MSG
		assertLamp(741, 980, 0xa878ff); // OFST
	}

	@Test
	public void scalePreserveRatioCentresWithBlackMargins() {
		Bitmap picture = Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Bitmap tall = DeviceActivity.scalePreserveRatio(picture, 1080, 1920);
		assertEquals(1080, tall.getWidth());
		assertEquals(1920, tall.getHeight());
		assertEquals(Color.BLACK, tall.getPixel(540, 90));
		assertEquals(Color.RED, tall.getPixel(540, 100));
		assertEquals(Color.RED, tall.getPixel(540, 1820));
		assertEquals(Color.BLACK, tall.getPixel(540, 1830));

		Bitmap wide = DeviceActivity.scalePreserveRatio(picture, 1536, 2048);
		assertEquals(Color.BLACK, wide.getPixel(120, 1000));
		assertEquals(Color.RED, wide.getPixel(132, 1000));
		assertEquals(Color.BLACK, wide.getPixel(1416, 1000));

		assertSame(picture, DeviceActivity.scalePreserveRatio(picture, 0, 100));
		assertNull(DeviceActivity.scalePreserveRatio(null, 100, 100));
	}

	// ---- helpers ----

	/** A frame of blank white cells: header 1,1,1 and the view code in byte 4. */
	static byte[] frame(int view) {
		byte[] frame = new byte[1020];
		frame[0] = frame[1] = frame[2] = 1;
		frame[4] = (byte) view;
		for (int cell = 0; cell < 336; cell++) {
			frame[5 + 3 * cell] = ' ';
		}
		return frame;
	}

	static void cell(byte[] frame, int column, int row, int character, int colour, int options) {
		int at = 5 + 3 * (column * 14 + row);
		frame[at] = (byte) character;
		frame[at + 1] = (byte) colour;
		frame[at + 2] = (byte) options;
	}

	void send(byte[] packet) throws Exception {
		server.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 9000));
	}

	/** Sends a frame to port 9000 and runs until the activity holds it and has drawn it. */
	void deliver(byte[] frame) throws Exception {
		byte[] held = host.activity().strbuf;
		send(frame);
		waitFor(() -> host.activity().strbuf != held);
		host.run(50);
	}

	void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			host.run(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The screen after a frame whose first cell is a W with that colour and those options. */
	Bitmap draw(int colour, int options) throws Exception {
		byte[] frame = frame(2);
		cell(frame, 0, 0, 'W', colour, options);
		deliver(frame);
		return host.screen.copy(Bitmap.Config.ARGB_8888, false);
	}

	int ink(Bitmap screen) {
		int ink = 0;
		for (int y = 70; y < 110; y++) {
			for (int x = 165; x < 200; x++) {
				ink += screen.getPixel(x, y) == (0xff000000 | NGX) ? 0 : 1;
			}
		}
		return ink;
	}

	/** Screen x and y of a point in the 800 x 1280 (landscape 1280 x 800) reference layout. */
	float sx(float x) {
		return (landscape() ? 0 : 64) + x * 0.8f;
	}

	float sy(float y) {
		return (landscape() ? 64 : 0) + y * 0.8f;
	}

	boolean landscape() {
		return host.activity().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
	}

	void tapRef(float x, float y) {
		host.tap(sx(x), sy(y));
	}

	void assertKey(float x, float y, int view, int key) {
		int clicks = host.clicks;
		tapRef(x, y);
		assertEquals(clicks + 1, host.clicks);
		Message sent = ShadowMessenger.getLastMessageSent();
		assertEquals(1, sent.what);
		assertArrayEquals(x + "," + y, new byte[] { 1, 1, 0, 2, (byte) view, (byte) key }, (byte[]) sent.obj);
	}

	void assertNoKey(float x, float y) {
		int clicks = host.clicks;
		Message last = ShadowMessenger.getLastMessageSent();
		tapRef(x, y);
		assertEquals(clicks, host.clicks);
		assertSame(last, ShadowMessenger.getLastMessageSent());
	}

	/** A lamp's colour just inside its top left corner, given in the 800 x 1280 layout. */
	void assertLamp(int x, int y, int colour) {
		assertEquals(Integer.toHexString(colour), colour, pixel(sx(x + 5), sy(y + 5)));
	}

	ViewFlipper flipper() {
		return (ViewFlipper) ((ViewGroup) host.activity().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Where an animation starts the view, across: positive from the right. */
	static float startX(Animation animation) {
		assertNotNull(animation);
		animation.reset();
		animation.initialize(100, 100, 100, 100);
		Transformation start = new Transformation();
		animation.getTransformation(0, start);
		float[] values = new float[9];
		start.getMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	int pixel(float x, float y) {
		return host.screen.getPixel((int) x, (int) y) & WHITE;
	}

	int count(int colour, int x0, int y0, int x1, int y1) {
		return count(host.screen, colour, x0, y0, x1, y1);
	}

	static int count(Bitmap bitmap, int colour, int x0, int y0, int x1, int y1) {
		int count = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				count += (bitmap.getPixel(x, y) & WHITE) == colour ? 1 : 0;
			}
		}
		return count;
	}
}
