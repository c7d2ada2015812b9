/*
 * Answers every path with status 200 and the same 40000-byte body, sent in two halves. Only the
 * Content-Type depends on the path, and for /slow.mp3 so does a wait between the halves.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on this machine's loopback: /track.mp3 and /other.mp3 are audio, /page is HTML,
 * /slow.mp3 sends half of its audio and the rest once release is counted down.
 */
final class TestServer implements AutoCloseable {
	static final byte[] AUDIO = new byte[40000];
	final CountDownLatch release = new CountDownLatch(1);
	private final HttpServer server;

	TestServer() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		this(0);
	}

	TestServer(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean html = path.equals("/page");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length always covers the whole body, so a /slow.mp3 client waits mid-stream
			// instead of seeing an end.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, AUDIO.length / 2);
				out.flush();
				// The wait gives up after ten seconds and sends the rest anyway.
				if (path.equals("/slow.mp3")) release.await(10, TimeUnit.SECONDS);
				out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// Counting down first lets a held /slow.mp3 response finish, and then the server stops
		// without delay.
		release.countDown();
		server.stop(0);
	}
}
