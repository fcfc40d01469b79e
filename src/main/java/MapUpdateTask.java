/*
 * Runs on the timer thread and fetches the base map and the traffic overlay over HTTP for the
 * selected map size, then composes them into the shared mapImage. The base map is downloaded only
 * when no copy is held. The overlay is requested on every run but read only when it is newer than
 * the stored copy. The busy and updating flags, and the repaints, tell the canvas and the settings
 * commands when a run is in progress.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapUpdateTask extends TimerTask {
	public Traffic traffic;
	
	public MapUpdateTask(Traffic traffic) {
		this.traffic = traffic;
	}

	public final void run() {
		// Traffic.commandAction polls busy and waits while it is true before it changes timer or
		// size state.
		traffic.busy = true;
		traffic.updating = true;
		traffic.loadError = false;
		traffic.outOfMemory = false;
		traffic.canvas.repaint();
		HttpConnection cconn = null, conn = null;
		try {
			// cacheBytes may already hold a copy that startApp loaded from the record store. In
			// that case only the overlay is requested.
			if (traffic.cacheBytes == null) {
				cconn = (HttpConnection)Connector.open(
    					"http://01.maps.yandex.ru/images/msk2007-probki/" +
    					Long.toString(Traffic.widths[traffic.sizeChoice.getSelectedIndex()]) + "/05/V24h0AALwlAAAAAAAA..png");
    			if (cconn.getResponseCode() == HttpConnection.HTTP_OK) {
    				InputStream din = cconn.openInputStream();
    				ByteArrayOutputStream bout = new ByteArrayOutputStream();
    				int byt;
    				// Reads one byte at a time until end of stream, growing the buffer as it goes.
    				while ((byt = din.read()) != -1) {
    					bout.write(byt);
    				}
    				din.close();
    				cconn.close();
    				traffic.cacheBytes = bout.toByteArray();
    				bout.close();
    			} else {
    				// A failed base response still lets the overlay request go ahead.
    				traffic.loadError = true;
    			}
			}
			conn = (HttpConnection)Connector.open(
					"http://01.maps.yandex.ru/images/msk2007-probki/" +
					Long.toString(Traffic.widths[traffic.sizeChoice.getSelectedIndex()]) + "/05/V24h0AALwlAAA=.traffic..png");
			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				// Stays 0 when the header is absent or reading it throws, and 0 forces a download
				// below.
				long lastModified = 0;
				try {
					lastModified = conn.getLastModified();
				} catch (IOException e) {}
				// Example: a stored stamp of 1000 and a header of 1000 skip the read and keep the
				// old bytes. A header of 1200 replaces them.
				if (traffic.trafficBytes == null || lastModified == 0 ||
					lastModified > traffic.lastModified) {
					InputStream din = conn.openInputStream();
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					int byt;
					while ((byt = din.read()) != -1) {
						bout.write(byt);
					}
					din.close();
					conn.close();
					traffic.trafficBytes = bout.toByteArray();
					bout.close();
					traffic.lastModified = lastModified;
				}
			} else {
				traffic.loadError = true;
				// Both layers are dropped, so the next run downloads the base map again.
				traffic.cacheBytes = null;
				traffic.trafficBytes = null;
			}
		} catch (IOException e) {
			traffic.loadError = true;
		} catch (SecurityException e) {
			traffic.loadError = true;
		} catch (OutOfMemoryError e) {
			// Running out of memory while downloading is reported as a load error, not through
			// outOfMemory.
			traffic.loadError = true;
		} finally {
			// Closed whatever the outcome: an overlay left unread, a failed response or a read error.
			try {
				if (cconn != null) cconn.close();
				if (conn != null) conn.close();
			} catch (IOException e) {}
		}
		try {
			if (traffic.mapImage == null) {
				// The image is created only on the first run or after a size change cleared it,
				// and the view is then centred.
				traffic.mapImage = Image.createImage(Traffic.widths[traffic.sizeChoice.getSelectedIndex()],
						Traffic.heights[traffic.sizeChoice.getSelectedIndex()]);
				traffic.offsetX = traffic.canvas.getWidth()/2; traffic.offsetY = traffic.canvas.getHeight()/2;
			}
			Graphics g = traffic.mapImage.getGraphics();
			// The base is drawn first and the overlay over it at the same origin. A null layer is
			// skipped, so the image keeps what it last showed.
			if (traffic.cacheBytes != null) {
				g.drawImage(Image.createImage(traffic.cacheBytes, 0, traffic.cacheBytes.length),
						0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (traffic.trafficBytes != null) {
				g.drawImage(Image.createImage(traffic.trafficBytes, 0, traffic.trafficBytes.length),
						0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (OutOfMemoryError e) {
			traffic.outOfMemory = true;
		}
		traffic.updating = false;
		traffic.canvas.repaint();
		// busy is cleared last, so a waiting command resumes only after this run's state and
		// repaint request are complete.
		traffic.busy = false;
	}
}
