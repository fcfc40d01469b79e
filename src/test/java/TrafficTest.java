/*
 * Starts the map server from stubs/ as a child JVM on a free port, points the HTTP proxy
 * properties at it, then boots MicroEmulator headless with the Traffic MIDlet and an in-memory
 * record store. Every http connection the MIDlet opens goes through a counting wrapper, so tests
 * can check that none are left open. All tests share one emulator and one MIDlet: helpers wait for
 * its first refresh, run one more refresh, or restart it. Tests then press keys or fire commands
 * directly and compare decoded PNG pixels with the shown map. Tests that change the proxy port or
 * the screen mode restore them in finally blocks, so later tests still see the server and full
 * screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.cldc.http.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorImpl;

/**
 * Runs the suite in MicroEmulator, as its host does, with the MIDlet's HTTP sent through the
 * proxy setting to the map-server stand-in in stubs/.
 */
public class TrafficTest {
	static Process server;
	/**
	 * Kept as a string because it is passed both as a command-line argument and as a system
	 * property.
	 */
	static String port;
	/** HTTP connections that the MIDlet has opened and not closed. */
	static volatile int unclosed;

	@BeforeClass
	public static void start() throws Exception {
		port = freePort();
		// Runs the single-file source with the JDK running the tests; the child's output goes to
		// target/map-server.log.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MapServer.java", port)
				.redirectErrorStream(true).redirectOutput(new File("target/map-server.log")).start();
		// Polls until the server accepts connections: 150 sleeps of 200 ms, about 30 s, after
		// which the 151st connect failure is rethrown.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", Integer.parseInt(port)).close();
				break;
			} catch (IOException e) {
				if (i == 150) throw e;
				Thread.sleep(200);
			}
		}
		// With these set, the MIDlet's requests go to the local server, whose request line then
		// carries the full URL.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		// Each opened connection is counted. The closed flag makes only the first close decrement,
		// so a second close cannot push the count below the connections really open.
		ImplFactory.registerGCF("http", new ConnectorImpl() {
			public javax.microedition.io.Connection open(String name, int mode, boolean timeouts) throws IOException {
				Connection c = new Connection() {
					boolean closed;

					public void close() throws IOException {
						if (!closed) unclosed--;
						closed = true;
						super.close();
					}
				};
				// The count rises only after openConnection returns, so a failed open throws
				// before anything is counted.
				c.openConnection(name, mode, timeouts);
				unclosed++;
				return c;
			}
		});
		// The system class loader lets tests cast the current MIDlet to Traffic and read its
		// fields.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Traffic"});
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	/**
	 * Port 0 makes the OS pick a free port, and closing the socket releases it. The number is then
	 * handed to the child or used as a proxy port with nothing listening.
	 */
	static String freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}

	/** The running MIDlet once the refresh that its timer runs at once is over. */
	static Traffic waitForRefresh() throws InterruptedException {
		Traffic t = (Traffic) MIDletBridge.getCurrentMIDlet();
		// Waits up to 30 s (300 × 100 ms) for a map with no refresh in progress, then returns the
		// MIDlet regardless and leaves failures to the caller's assertions.
		for (int i = 0; i < 300 && (t.mapImage == null || t.busy); i++) Thread.sleep(100);
		return t;
	}

	/** The running MIDlet, refreshed once more. */
	static Traffic refreshed() throws InterruptedException {
		Traffic t = waitForRefresh();
		// Runs on the calling thread, so the refresh has finished when this returns.
		t.updateTask.run();
		return t;
	}

	/** Starts the MIDlet again in the same emulator, as its launcher does. */
	static Traffic restart() throws InterruptedException {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return waitForRefresh();
	}

	/** Starts the MIDlet again with the map server out of reach. */
	static Traffic restartUnreachable() throws Exception {
		// Nothing listens on a freshly freed port, so every fetch through the proxy fails. The
		// real port is restored even if the restart or the assertion throws.
		System.setProperty("http.proxyPort", freePort());
		try {
			Traffic t = restart();
			assertTrue(t.loadError);
			return t;
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** Display changes are queued by the emulator. */
	static void assertShown(Traffic t, Displayable d) throws InterruptedException {
		// Waits up to 5 s before the final assertion.
		for (int i = 0; i < 50 && Display.getDisplay(t).getCurrent() != d; i++) Thread.sleep(100);
		assertSame(d, Display.getDisplay(t).getCurrent());
	}

	static int[] pixels(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		// Fills one ARGB int per pixel, row by row, with a scan length equal to the width.
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	static Image image(byte[] png) {
		return Image.createImage(png, 0, png.length);
	}

	/** The map shows the base map, with the overlay's opaque pixels over it when withTraffic. */
	static void assertShows(Traffic t, boolean withTraffic) {
		// Both layers are decoded from the bytes the MIDlet holds, and each is indexed like the
		// map, so they must match its size.
		int[] base = pixels(image(t.cacheBytes)), traffic = pixels(image(t.trafficBytes)), map = pixels(t.mapImage);
		int covered = 0;
		for (int i = 0; i < map.length; i++) {
			// Any nonzero alpha counts as overlay. Only RGB is compared: a traffic pixel
			// 0xFFE00000 expects 0xE00000 in the map, and a pixel 0x00000000 expects the base
			// colour.
			boolean over = withTraffic && traffic[i] >>> 24 != 0;
			assertEquals("pixel " + i, (over ? traffic[i] : base[i]) & 0xFFFFFF, map[i] & 0xFFFFFF);
			if (traffic[i] >>> 24 != 0) covered++;
		}
		// Ensures the overlay really drew something, so the comparison is not trivially met by the
		// base map alone.
		assertTrue(covered > 0);
	}

	@Test
	public void startShowsTheMapCanvasAndRefreshesAtOnce() throws Exception {
		Traffic t = restart();
		assertShown(t, t.canvas);
		assertFalse(t.loadError || t.updating || t.busy);
		assertShows(t, true);
		// Paused, e.g. by a call, and resumed
		t.pauseApp();
		// The canvas must be shown again after a resume.
		t.startApp();
		assertShown(t, t.canvas);
	}

	@Test
	public void refreshDrawsTheOverlayOverTheBaseMapAtTheChosenSize() throws Exception {
		Traffic t = refreshed();
		int size = t.sizeChoice.getSelectedIndex();
		assertEquals(Traffic.widths[size], t.mapImage.getWidth());
		assertEquals(Traffic.heights[size], t.mapImage.getHeight());
		assertShows(t, true);
	}

	@Test
	public void arrowsScrollInStepsAndFiveRecentres() throws Exception {
		Traffic t = refreshed();
		MapCanvas canvas = (MapCanvas) t.canvas;
		// Keys pressed before the first refresh has made the map
		t.mapImage = null;
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		canvas.keyPressed(Canvas.KEY_POUND);
		canvas.keyReleased(Canvas.KEY_POUND);
		// This refresh rebuilds the map after # has been pressed and released.
		t.updateTask.run();
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertEquals(canvas.getWidth() / 2, t.offsetX);
		assertEquals(canvas.getHeight() / 2, t.offsetY);
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		canvas.keyRepeated(canvas.getKeyCode(Canvas.UP));
		// Each key step moves 8 pixels. On a 240×320 canvas, 5 gives offsets 120,160; then LEFT
		// and a repeated UP give 128,168.
		assertEquals(canvas.getWidth() / 2 + 8, t.offsetX);
		assertEquals(canvas.getHeight() / 2 + 8, t.offsetY);
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertEquals(canvas.getWidth() / 2, t.offsetX);
		assertEquals(canvas.getHeight() / 2, t.offsetY);
	}

	@Test
	public void scrollingStopsAtTheMapsEdges() throws Exception {
		Traffic t = refreshed();
		MapCanvas canvas = (MapCanvas) t.canvas;
		int w = t.mapImage.getWidth(), h = t.mapImage.getHeight();
		// 100 steps of 8 go beyond any edge, so the offset ends within one step of the limit. For
		// a map 480 high on a 320-high canvas, UP stops in (232, 240] and DOWN in [80, 88).
		for (int i = 0; i < 100; i++) canvas.keyRepeated(canvas.getKeyCode(Canvas.UP));
		assertTrue(t.offsetY <= h / 2 && t.offsetY + 8 > h / 2);
		for (int i = 0; i < 100; i++) canvas.keyRepeated(canvas.getKeyCode(Canvas.DOWN));
		assertTrue(t.offsetY >= canvas.getHeight() - h / 2 && t.offsetY - 8 < canvas.getHeight() - h / 2);
		for (int i = 0; i < 100; i++) canvas.keyRepeated(canvas.getKeyCode(Canvas.LEFT));
		assertTrue(t.offsetX <= w / 2 && t.offsetX + 8 > w / 2);
		for (int i = 0; i < 100; i++) canvas.keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
		assertTrue(t.offsetX >= canvas.getWidth() - w / 2 && t.offsetX - 8 < canvas.getWidth() - w / 2);
		// Recentres the map for later tests that share this MIDlet.
		canvas.keyPressed(Canvas.KEY_NUM5);
	}

	@Test
	public void holdingPoundShowsTheBaseMapOnly() throws Exception {
		Traffic t = refreshed();
		MapCanvas canvas = (MapCanvas) t.canvas;
		canvas.keyPressed(Canvas.KEY_POUND);
		// A repeat while # is held must still leave the base map alone.
		canvas.keyRepeated(Canvas.KEY_POUND);
		assertShows(t, false);
		canvas.keyReleased(Canvas.KEY_POUND);
		assertShows(t, true);
	}

	@Test
	public void aNewScreenSizeRecentresTheMap() throws Exception {
		Traffic t = refreshed();
		MapCanvas canvas = (MapCanvas) t.canvas;
		int fullHeight = canvas.getHeight();
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		try {
			// Leaving full screen shrinks the canvas, which must recentre the map.
			canvas.setFullScreenMode(false);
			assertTrue(canvas.getHeight() < fullHeight);
			assertEquals(canvas.getWidth() / 2, t.offsetX);
			assertEquals(canvas.getHeight() / 2, t.offsetY);
		} finally {
			// Restores full screen, since later tests use the full-screen size.
			canvas.setFullScreenMode(true);
		}
	}

	@Test
	public void settingsBackWithAnotherSizeFetchesBothLayersAnew() throws Exception {
		Traffic t = refreshed();
		t.commandAction(t.settingsCommand, t.canvas);
		assertShown(t, t.settingsForm);
		// Adding 1 modulo 3 picks another of the three sizes, wrapping index 2 to 0.
		int size = (t.sizeChoice.getSelectedIndex() + 1) % 3;
		t.sizeChoice.setSelectedIndex(size, true);
		t.commandAction(t.backCommand, t.settingsForm);
		assertShown(t, t.canvas);
		assertSame(t, refreshed());
		assertEquals(Traffic.widths[size], t.mapImage.getWidth());
		// Both layers must be fetched again at the new width, not only redrawn.
		assertEquals(Traffic.widths[size], image(t.cacheBytes).getWidth());
		assertEquals(Traffic.widths[size], image(t.trafficBytes).getWidth());
	}

	@Test
	public void exitStoresTheSettingsAndBaseMapForTheNextStart() throws Exception {
		Traffic t = refreshed();
		t.periodGauge.setValue(7);
		t.commandAction(t.exitCommand, t.canvas);
		assertNotSame(t, MIDletBridge.getCurrentMIDlet());
		RecordStore settings = RecordStore.openRecordStore("Settings", false);
		// One record holds all the settings.
		assertEquals(1, settings.getNumRecords());
		settings.closeRecordStore();
		// With the server unreachable, the restored gauge, size and base map can only come from
		// the record store.
		Traffic next = restartUnreachable();
		assertEquals(7, next.periodGauge.getValue());
		assertEquals(t.sizeChoice.getSelectedIndex(), next.sizeChoice.getSelectedIndex());
		assertArrayEquals(t.cacheBytes, next.cacheBytes);
	}

	@Test
	public void aStoredBaseMapOfAnotherWidthIsDroppedAtStart() throws Exception {
		Traffic t = refreshed();
		int size = (t.sizeChoice.getSelectedIndex() + 1) % 3;
		// Exiting without going back through the form still stores the new size, while the stored
		// base map keeps the old width.
		t.sizeChoice.setSelectedIndex(size, true);
		t.commandAction(t.exitCommand, t.canvas);
		Traffic next = restartUnreachable();
		assertEquals(size, next.sizeChoice.getSelectedIndex());
		assertNull(next.cacheBytes);
	}

	@Test
	public void anUnreachableServerSetsLoadErrorAndKeepsTheMap() throws Exception {
		Traffic t = refreshed();
		Image map = t.mapImage;
		byte[] base = t.cacheBytes, traffic = t.trafficBytes;
		System.setProperty("http.proxyPort", freePort());
		try {
			t.updateTask.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertTrue(t.loadError);
		assertFalse(t.updating || t.busy);
		// A failed refresh keeps the same map and layer objects.
		assertSame(map, t.mapImage);
		assertSame(base, t.cacheBytes);
		assertSame(traffic, t.trafficBytes);
		assertShows(t, true);
		// Connections whose requests failed must be closed as well.
		assertEquals(0, unclosed);
	}

	@Test
	public void theOverlayIsReadAgainOnlyWhenItsLastModifiedIsNewer() throws Exception {
		Traffic t = refreshed();
		long before;
		byte[] held;
		// Repeated only when the stand-in's minute, and with it Last-Modified, turns meanwhile
		do {
			before = t.lastModified;
			held = t.trafficBytes;
			t.updateTask.run();
		} while (t.lastModified != before);
		// With Last-Modified unchanged, the overlay array is kept and the connection is still
		// closed.
		assertSame(held, t.trafficBytes);
		assertEquals(0, unclosed);
		// Lowering the stored time by one makes the server's time newer, so the overlay must be
		// read again.
		t.lastModified--;
		t.updateTask.run();
		assertNotSame(held, t.trafficBytes);
	}
}
