/*
 * Shows the composed map on a full-screen canvas and turns keys into scrolling and a layer toggle.
 * offsetX and offsetY, shared with the Traffic MIDlet, give the point where the map's centre is
 * drawn. Arrow keys move it 8 pixels, and a step past the edge is undone. Holding '#' shows the
 * base map alone. paint draws the map and one status line from the flags that the update task
 * sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends Canvas {
	public Traffic traffic;

	public MapCanvas(Traffic traffic) {
		this.traffic = traffic;
		setFullScreenMode(true);
		addCommand(traffic.exitCommand);
		addCommand(traffic.settingsCommand);
	    setCommandListener(traffic);
	}

	public final void keyPressed(int keyCode) {
		// lastKey is stored before the null check, so the key is recorded even before a map
		// exists.
		traffic.lastKey = keyCode;
		// Until the first refresh has made the map there is nothing to scroll or redraw.
		if (traffic.mapImage == null) return;
		if (getGameAction(traffic.lastKey) == Canvas.UP) {
			traffic.offsetY += 8;
			// The limit keeps the map's top edge at or above the screen top: for a 600-high map
			// the centre may go down to 300, which puts the top at 0.
			if (traffic.offsetY > traffic.mapImage.getHeight()/2) traffic.offsetY -= 8;
		} else if (getGameAction(traffic.lastKey) == Canvas.DOWN) {
			traffic.offsetY -= 8;
			// For a 600-high map on a 320-high screen, the centre may not go above 20, so the
			// bottom edge stays at 320 or lower.
			if (traffic.offsetY < -traffic.mapImage.getHeight()/2 + getHeight())
					traffic.offsetY += 8;
		} else if (getGameAction(traffic.lastKey) == Canvas.LEFT) {
			traffic.offsetX += 8;
			if (traffic.offsetX > traffic.mapImage.getWidth()/2) traffic.offsetX -= 8;
		} else if (getGameAction(traffic.lastKey) == Canvas.RIGHT) {
			traffic.offsetX -= 8;
			if (traffic.offsetX < -traffic.mapImage.getWidth()/2 + getWidth())
					traffic.offsetX += 8;
		}
		switch (keyCode) {
			case KEY_NUM5: {
				// Puts the map's centre at the screen's centre.
				traffic.offsetX = getWidth()/2; traffic.offsetY = getHeight()/2;
				break;
			}
			case KEY_POUND: {
				// While '#' is held, show the base map without the traffic layer
				Graphics g = traffic.mapImage.getGraphics();
				if (traffic.cacheBytes != null) {
					g.drawImage(Image.createImage(traffic.cacheBytes, 0, traffic.cacheBytes.length),
							0, 0, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			default:
		}
		repaint();
	}

	public final void keyReleased(int keyCode) {
		if (traffic.mapImage == null) return;
		switch (keyCode) {
			case KEY_POUND: {
				Graphics g = traffic.mapImage.getGraphics();
				// Redraws the traffic layer over the base map that the '#' press drew.
				if (traffic.trafficBytes != null) {
					g.drawImage(Image.createImage(traffic.trafficBytes, 0, traffic.trafficBytes.length),
							0, 0, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			default:
		}
		repaint();
	}

	public final void keyRepeated(int keyCode) {
		// Auto-repeat of '#' is ignored, so the base image is not decoded again on each repeat
		// while the key is held.
		if (keyCode != KEY_POUND) {
			keyPressed(keyCode);
		}
	}

	public final void sizeChanged(int w, int h) {
		traffic.offsetX = getWidth()/2; traffic.offsetY = getHeight()/2;
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		// Clearing to white blanks any area the map no longer covers after scrolling.
		g.fillRect(0, 0, getWidth(), getHeight());
		if (traffic.mapImage != null) {
			g.drawImage(traffic.mapImage, traffic.offsetX, traffic.offsetY, Graphics.VCENTER | Graphics.HCENTER);
		}
		g.setColor(0x000000);
		// Only one message is shown, in this order of priority: updating, then out of memory, then
		// load error.
		if (traffic.updating) g.drawString("Обновление...", getWidth()/2, 1, Graphics.TOP | Graphics.HCENTER);
		else if (traffic.outOfMemory) g.drawString("Не хватает памяти!", getWidth()/2, 1, Graphics.TOP | Graphics.HCENTER);
		else if (traffic.loadError) g.drawString("Ошибка подключения!", getWidth()/2, 1, Graphics.TOP | Graphics.HCENTER);
	}
}
