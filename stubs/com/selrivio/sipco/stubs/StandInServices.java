/*
 * Stand-in for the two outside services that the account screen calls, on 127.0.0.1:
 * - the lookup service (UserInfoActivity's fixed address, reached through the http.proxyHost and
 *   http.proxyPort settings), answering "<host:port/path>,<method>,<key>" of the provisioning service;
 * - the operator's provisioning SOAP service, answering an operator's status and settings
 *   from stubs/operators.csv (5 active, 2 inactive, 1 unknown).
 */
package com.selrivio.sipco.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class StandInServices {

	public static final String METHOD = "GetAccountSettings";
	public static final String KEY = "stand-in-key";

	/** Starts both services on a free port of 127.0.0.1. */
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String address = "127.0.0.1:" + server.getAddress().getPort() + "/provisioning";
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			answer(exchange, 200, address + "," + METHOD + "," + KEY);
		});
		server.createContext("/provisioning", StandInServices::provision);
		server.start();
		return server;
	}

	private static void provision(HttpExchange exchange) throws IOException {
		try {
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody());
			if (!METHOD.equals(exchange.getRequestHeaders().getFirst("SOAPAction"))
					|| request.getElementsByTagName(METHOD).getLength() != 1
					|| !KEY.equals(text(request, "key"))) {
				answer(exchange, 500, "wrong method or key");
				return;
			}
			List<String> rows = Files.readAllLines(Paths.get("stubs/operators.csv"));
			String[] names = rows.get(0).split(",");
			String settings = "<status>1</status>";
			for (String row : rows.subList(1, rows.size())) {
				String[] values = row.split(",", -1);
				if (values[0].equals(text(request, "brandpin"))) {
					settings = "<status>" + ("yes".equals(values[1]) ? 5 : 2) + "</status>";
					for (int i = 2; i < names.length; i++) {
						settings += "<" + names[i] + ">" + values[i] + "</" + names[i] + ">";
					}
				}
			}
			answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
					+ METHOD + "Response>" + settings + "</" + METHOD + "Response></soap:Body></soap:Envelope>");
		} catch (Exception e) {
			answer(exchange, 500, e.toString());
		}
	}

	private static String text(Document document, String tag) {
		return document.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
