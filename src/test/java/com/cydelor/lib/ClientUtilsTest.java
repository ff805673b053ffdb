/*
 * Exercises ClientUtils' file helpers and HTTP helpers against an in-process HttpServer on a
 * loopback port chosen by the OS. The handler records each request's torhamer header, content type
 * and body. It answers with the status code written as the request path, so a URL ending in "404"
 * gets a 404 reply carrying the current reply text. Each test sets reply, calls a helper, then
 * inspects body, type and tokens to see what was sent. closedUrl gives an address where nothing
 * listens, which drives the connection-failure paths.
 */
package com.cydelor.lib;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The handler runs on server threads while the test thread reads this list, hence a concurrent
	 * list.
	 */
	private final List<String> tokens = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private String base;
	/**
	 * volatile so values written by the handler thread are visible to the test thread after the
	 * call returns.
	 */
	private volatile String reply = "", body, type;

	@Before
	public void start() throws Exception {
		// Port 0 lets the OS pick a free port, and backlog 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// String.valueOf turns a missing header into the text "null", so such a request still
			// adds an entry to tokens.
			tokens.add(String.valueOf(exchange.getRequestHeaders().getFirst("torhamer")));
			type = exchange.getRequestHeaders().getFirst("Content-Type");
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// For the path "/404", substring(1) gives "404" and so status 404; any non-numeric
			// path would throw NumberFormatException.
			int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
			// A 204 reply is sent with length -1, meaning no body, so the empty write below
			// matches it.
			exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
			exchange.getResponseBody().write(status == 204 ? new byte[0] : bytes);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Returns a multipart field's value from the last captured body: it finds name="x", skips that
	 * part's headers up to the blank line, and stops at the next CRLF followed by the boundary
	 * dashes. The closing quote in the search keeps "file" from matching "filename".
	 */
	private String part(String name) {
		String rest = body.substring(body.indexOf("name=\"" + name + "\""));
		return rest.substring(rest.indexOf("\r\n\r\n") + 4, rest.indexOf("\r\n--"));
	}

	@Test
	public void textFilesAndStreamCopy() throws Exception {
		String path = folder.getRoot() + "/note.txt", separator = System.lineSeparator();
		// writeText is expected to end every line with the platform separator, so "one\ntwo" reads
		// back as two terminated lines.
		assertTrue(ClientUtils.writeText(path, "one\ntwo"));
		assertEquals("one" + separator + "two" + separator, ClientUtils.readText(path));
		// Writing into a directory that does not exist is expected to return false, and reading a
		// missing file to return "".
		assertFalse(ClientUtils.writeText(folder.getRoot() + "/missing/note.txt", "x"));
		assertEquals("", ClientUtils.readText(folder.getRoot() + "/missing.txt"));
		byte[] data = new byte[10000];
		// Fixed seed 5 makes the 10000 bytes the same on every run.
		new Random(5).nextBytes(data);
		File source = folder.newFile(), copy = folder.newFile();
		Files.write(source.toPath(), data);
		ClientUtils.copyStream(new FileInputStream(source), new FileOutputStream(copy));
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void downloadsKeepBodyOnlyOnSuccess() throws Exception {
		reply = "line1\nline2\n";
		File key = new File(folder.getRoot(), "key.asc"), missing = new File(folder.getRoot(), "missing.asc");
		assertTrue(ClientUtils.downloadFile("tok", base + "200", key.getPath()));
		assertEquals(reply, Files.readString(key.toPath()));
		// A 404, a 204 with no body and a refused connection must each return false and must not
		// create the target file.
		assertFalse(ClientUtils.downloadFile("tok", base + "404", missing.getPath()));
		assertFalse(ClientUtils.downloadFile("tok", base + "204", missing.getPath()));
		assertFalse(ClientUtils.downloadFile("tok", closedUrl(), missing.getPath()));
		assertFalse(missing.exists());
		// fetchLines is expected to join the reply's lines with no separator, so "line1\nline2\n"
		// becomes "line1line2".
		assertEquals("line1line2", ClientUtils.fetchLines("tok", base + "200"));
		assertEquals("", ClientUtils.fetchLines("tok", base + "404"));
		File message = new File(folder.getRoot(), "message.pgp");
		assertTrue(ClientUtils.downloadBinary("tok", base + "200", message.getPath()));
		assertEquals(reply, Files.readString(message.toPath()));
		// Six requests reached the server: three downloadFile calls, two fetchLines calls and one
		// downloadBinary call. The closed-URL calls never arrive, so they are checked after this
		// count.
		assertEquals(List.of("tok", "tok", "tok", "tok", "tok", "tok"), tokens);
		assertEquals("", ClientUtils.fetchLines("tok", closedUrl()));
		assertFalse(ClientUtils.downloadBinary("tok", closedUrl(), message.getPath()));
	}

	@Test
	public void postsSendTokenBodyAndMultipartFields() throws Exception {
		reply = "{\"ok\": true}";
		// The reply comes back as "{\"ok\":true}" without the space, so postJson is expected to
		// parse and re-serialise it. A 500 status or an unparseable reply gives "".
		assertEquals("{\"ok\":true}", ClientUtils.postJson("tok", base + "200", "{\"id\":\"7\"}"));
		assertEquals("{\"id\":\"7\"}", body);
		assertEquals("", ClientUtils.postJson("tok", base + "500", "{}"));
		reply = "not json";
		assertEquals("", ClientUtils.postJson("tok", base + "200", "{}"));
		File file = folder.newFile();
		Files.writeString(file.toPath(), "SEALED");
		reply = "stored";
		String params = "[{\"key\":\"contactid\",\"value\":\"42\"},{\"key\":\"chat\",\"value\":\"1\"},{\"key\":\"filename\",\"value\":\"a.txt\"}]";
		// Unlike postJson, postMultipart is expected to return the reply body even on a 500
		// status.
		assertEquals("stored", ClientUtils.postMultipart("tok", base + "500", params, file.getPath()));
		assertTrue(type.startsWith("multipart/mixed; boundary="));
		// bin carries the file content; contactid, chat and filename come from the params array;
		// file is empty; talk defaults to "0" because params omits it.
		assertEquals(List.of("SEALED", "42", "", "1", "0", "a.txt"),
				List.of(part("bin"), part("contactid"), part("file"), part("chat"), part("talk"), part("filename")));
		assertEquals("stored", ClientUtils.postMultipart("tok", base + "200", "", file.getPath()));
		assertEquals(List.of("", "0", "0"), List.of(part("contactid"), part("chat"), part("talk")));
		// Params that are not JSON give "" before any request is sent, which is why only five
		// tokens are recorded below.
		assertEquals("", ClientUtils.postMultipart("tok", base + "200", "not json", file.getPath()));
		assertEquals(List.of("tok", "tok", "tok", "tok", "tok"), tokens);
		assertEquals("", ClientUtils.postMultipart("tok", closedUrl(), params, file.getPath()));
		assertEquals("", ClientUtils.postJson("tok", closedUrl(), "{}"));
	}

	/**
	 * Binds a free loopback port and closes it on return, so connecting to the returned URL is
	 * expected to be refused.
	 */
	private static String closedUrl() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}
}
