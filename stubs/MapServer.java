/*
 * Stand-in for the map server, which can't be reached from here. Start it with
 * `java stubs/MapServer.java PORT` and point a JVM's HTTP proxy setting (-Dhttp.proxyHost,
 * -Dhttp.proxyPort) at it: the request line then carries the full URL that the MIDlet names.
 * It draws the base map (a street grid) and the traffic overlay (coloured segments over those
 * streets, changing with the minute) as PNG images of the width in the path and 3/4 of it high.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MapServer {
	static final Pattern PATH = Pattern.compile(".*/([1-9][0-9]{1,3})/05/V24h0AALwlAAA(AAAAA|=\\.traffic)\\.\\.png");
	static final int STEP = 50;
	static final Color[] TRAFFIC = { new Color(0x00C000), new Color(0xFFC000), new Color(0xE00000) };

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", MapServer::handle);
		server.start();
		System.out.println("map server stand-in on port " + args[0]);
	}

	static void handle(HttpExchange exchange) throws IOException {
		Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
		long minute = System.currentTimeMillis() / 60000;
		byte[] body = null;
		if (m.matches()) {
			int width = Integer.parseInt(m.group(1));
			boolean traffic = !m.group(2).equals("AAAAA");
			body = draw(width, width * 3 / 4, traffic, minute);
			if (traffic) {
				exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(Instant.ofEpochMilli(minute * 60000).atOffset(ZoneOffset.UTC)));
			}
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		}
		int status = body == null ? 404 : 200;
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	/** The base map is an opaque grid of streets; the overlay colours stretches of those streets. */
	static byte[] draw(int width, int height, boolean traffic, long minute) throws IOException {
		BufferedImage image = new BufferedImage(width, height,
				traffic ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		if (!traffic) {
			g.setColor(new Color(0xEDE8DC));
			g.fillRect(0, 0, width, height);
		}
		g.setStroke(new BasicStroke(traffic ? 4 : 8));
		for (int i = 0, x = STEP / 2; x < width; i++, x += STEP) {
			for (int j = 0, y = STEP / 2; y < height; j++, y += STEP) {
				long k = i * 31 + j * 17 + minute;
				if (!traffic) {
					g.setColor(Color.WHITE);
				} else if (k % 4 == 0) {
					continue;
				} else {
					g.setColor(TRAFFIC[(int) (k % 3)]);
				}
				// The street segment east and the one south of this crossing
				g.drawLine(x, y, x + STEP, y);
				g.drawLine(x, y, x, y + STEP);
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
