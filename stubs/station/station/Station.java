package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio station's servers, which can't be had here: a small HTTP server on
 * localhost. A path that starts with /stream answers as an ICY stream of filler audio bytes;
 * asked with the header Icy-MetaData: 1, it sends icy-metaint and after every METAINT bytes a
 * block with the current title, which moves to the next of its titles every TITLE_MILLIS. Any
 * other path serves the file of that name from this folder (the panel list and its images).
 *
 * Run from the project's root: java -cp target/test-classes -Dstation.port=8765 station.Station
 * TITLES_FILE (one title a line) or TITLE...
 */
public class Station
	{
	public static final int PORT = Integer.getInteger("station.port", 8765);
	public static final int METAINT = 8192;
	static final long TITLE_MILLIS = 5000;
	static final Path FOLDER = Paths.get("stubs", "station", "station").toAbsolutePath();

	final List<String> titles;
	final long start = System.currentTimeMillis();
	final HttpServer server;
	final ExecutorService executor = Executors.newCachedThreadPool();

	public Station(int port, List<String> titles) throws IOException
		{
		this.titles = titles;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
		}

	public void stop()
		{
		server.stop(0);
		executor.shutdownNow();
		}

	public String currentTitle()
		{
		return titles.get((int) ((System.currentTimeMillis() - start) / TITLE_MILLIS % titles.size()));
		}

	/**
	 * A metadata block: its length in 16-byte units, then the text padded with NUL bytes.
	 */
	public static byte[] block(String title)
		{
		byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
		byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
		block[0] = (byte) ((block.length - 1) / 16);
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
		}

	void handle(HttpExchange exchange) throws IOException
		{
		String path = exchange.getRequestURI().getPath();
		try (OutputStream out = exchange.getResponseBody())
			{
			if (path.startsWith("/stream"))
				{
				boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				if (metadata)
					{
					exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
					}
				exchange.sendResponseHeaders(200, 0);
				// Ends when the listener hangs up and a write fails.
				while (true)
					{
					// Unlike a live ICY server, which sends audio at the stream's bitrate, this
					// writes METAINT zero bytes every 100 ms. It also repeats the full title block
					// each time, where servers commonly send a zero length byte while the title is
					// unchanged.
					out.write(new byte[METAINT]);
					if (metadata)
						{
						out.write(block(currentTitle()));
						}
					out.flush();
					Thread.sleep(100);
					}
				}
			Path file = FOLDER.resolve(path.substring(1)).normalize();
			if (!file.startsWith(FOLDER) || !Files.isRegularFile(file))
				{
				exchange.sendResponseHeaders(404, -1);
				return;
				}
			byte[] body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			out.write(body);
			}
		catch (InterruptedException e)
			{
			Thread.currentThread().interrupt();
			}
		}

	public static void main(String[] args) throws IOException
		{
		boolean file = args.length == 1 && Files.isRegularFile(Paths.get(args[0]));
		new Station(PORT, file ? Files.readAllLines(Paths.get(args[0])) : Arrays.asList(args));
		System.out.println("Station on http://localhost:" + PORT + "/");
		}
	}
