/*
 * Stand-in for Flickr's servers, which can't be reached from here. It listens on 127.0.0.1 port 80
 * (stubs/hosts points Flickr's host names there) and answers by the Host header only what the app
 * calls: flickr.interestingness.getList on api.flickr.com, and the photo images on
 * farm1 ... farm9.static.flickr.com. A date's photos are computed from the date itself, and each
 * image is one solid colour computed from the photo's id.
 */
package flickrstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class FlickrServer
{
	private static final int TOTAL = 500;
	private static final Pattern IMAGE = Pattern.compile("/(\\d+)/(\\d+)_([0-9a-f]+)_([a-z])\\.jpg");

	private static HttpServer server;

	/**
	 * Starts the stand-in once; later calls find it running.
	 */
	public static synchronized void start() throws IOException
	{
		if (server != null)
		{
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", FlickrServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		Matcher image = IMAGE.matcher(path);
		if (host.equals("api.flickr.com") && path.equals("/services/rest/"))
		{
			reply(exchange, 200, rest(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
		}
		else if (host.matches("farm[1-9]\\.static\\.flickr\\.com") && image.matches()
				&& image.group(3).equals(secret(Long.parseLong(image.group(2)))) && side(image.group(4)) > 0)
		{
			reply(exchange, 200, jpeg(Long.parseLong(image.group(2)), side(image.group(4))));
		}
		else
		{
			reply(exchange, 404, new byte[0]);
		}
	}

	private static String rest(Map<String, String> query)
	{
		if (!"flickr.interestingness.getList".equals(query.get("method")))
		{
			return fail(112, "Method not found");
		}
		LocalDate date;
		try
		{
			date = LocalDate.parse(query.get("date"));
		}
		catch (NullPointerException | DateTimeParseException e)
		{
			return fail(1, "Not a valid date string");
		}
		if (date.isAfter(LocalDate.now()))
		{
			return fail(2, "No photos for a date after today");
		}
		// Only method, date and per_page are read: api_key is never checked and every answer is
		// page 1, whereas Flickr rejects an invalid key and serves the page that the page
		// parameter asks for.
		int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : 100;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n");
		sb.append(String.format("<photos page=\"1\" pages=\"%d\" perpage=\"%d\" total=\"%d\">\n",
				(TOTAL + perPage - 1) / perPage, perPage, TOTAL));
		for (int i = 0; i < perPage; i++)
		{
			long id = 1000000000L + date.toEpochDay() * 1000 + i;
			sb.append(String.format("\t<photo id=\"%d\" owner=\"%d@N00\" secret=\"%s\" server=\"%d\" farm=\"%d\" "
					+ "title=\"Interesting %d of %s\" ispublic=\"1\" isfriend=\"0\" isfamily=\"0\" />\n",
					id, 10000000 + id % 9000000, secret(id), 1000 + id % 9000, 1 + id % 9, i + 1, date));
		}
		return sb.append("</photos>\n</rsp>\n").toString();
	}

	private static String fail(int code, String msg)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\">\n\t<err code=\"" + code
				+ "\" msg=\"" + msg + "\" />\n</rsp>\n";
	}

	private static String secret(long id)
	{
		return Long.toHexString(mix(id) & 0xffffffffffL);
	}

	private static long mix(long id)
	{
		long h = id * 0x9E3779B97F4A7C15L;
		return h ^ (h >>> 29);
	}

	/**
	 * The longer side of each size code's image; 0 for a code that names no size.
	 */
	private static int side(String code)
	{
		switch (code)
		{
			case "s": return 75;
			case "t": return 100;
			case "m": return 240;
			case "b": return 1024;
			default: return 0;
		}
	}

	private static byte[] jpeg(long id, int side) throws IOException
	{
		BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color((int) (mix(id) >>> 40) & 0xffffff));
		g.fillRect(0, 0, side, side);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
