package com.tordatec.commons.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tordatec.commons.auth.stubs.SSOStubServer;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

class SSOClientTest {
	private static final String CALLBACK = "http://localhost/callback";
	private static SSOStubServer server;
	private static String ssoUrl;
	private static SSOClient client;

	@BeforeAll
	static void startServer() throws Exception {
		server = new SSOStubServer(0, "webapp", "secret", "stubs/sso-users.txt");
		ssoUrl = "http://localhost:" + server.getPort();
		client = new SSOClient(ssoUrl, "webapp", "secret", CALLBACK);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/** 브라우저 대신 로그인 폼에 username을 보내고 redirect Location을 돌려줍니다. */
	private static String login(String username) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(client.getRedirectUrl("/home")).openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("username=" + username).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(302, conn.getResponseCode());
		return conn.getHeaderField("Location");
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), text);
		return m.group(1);
	}

	@Test
	void wholeFlowGivesUser() throws Exception {
		String location = login("hong");
		assertTrue(location.startsWith(CALLBACK + "?code="), location);
		assertEquals("%2Fhome", find("state=([^&]*)", location));
		String token = client.requestAccessToken(find("code=([^&]*)", location));
		assertTrue(token.contains("\"token_type\":\"bearer\""), token);
		String user = client.requestUser(find("\"access_token\":\"([^\"]*)\"", token));
		assertEquals("{\"id\":\"hong\",\"last_name\":\"홍\",\"first_name\":\"길동\",\"email\":\"hong@example.com\","
				+ "\"email_name\":\"hong\",\"full_name\":\"홍길동\"}", user);
	}

	@Test
	void isAliveAndStoppedServer() throws Exception {
		assertTrue(client.isAlive());
		SSOStubServer stopped = new SSOStubServer(0, "webapp", "secret", "stubs/sso-users.txt");
		stopped.stop();
		SSOClient down = new SSOClient("http://localhost:" + stopped.getPort(), "webapp", "secret", CALLBACK);
		assertEquals(0, assertThrows(SSOClientException.class, down::isAlive).getResponseCode());
	}

	@Test
	void tokenRequestErrorsReachCaller() throws Exception {
		String code = find("code=([^&]*)", login("kim"));
		SSOClient wrongSecret = new SSOClient(ssoUrl, "webapp", "wrong", CALLBACK);
		SSOClientException ex = assertThrows(SSOClientException.class, () -> wrongSecret.requestAccessToken(code));
		assertEquals(401, ex.getResponseCode());
		assertTrue(ex.getResponseBody().contains("invalid_client"), ex.getResponseBody());

		client.requestAccessToken(code);
		assertEquals(400, assertThrows(SSOClientException.class, () -> client.requestAccessToken(code))
				.getResponseCode());
	}

	@Test
	void httpsServerWithUntrustedCertificateIsRefused() throws Exception {
		ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test",
				"PKCS12");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(
				new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond()), null).createSSLContext()));
		https.createContext("/status", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		https.start();
		try {
			SSOClient secure = new SSOClient("https://localhost:" + https.getAddress().getPort(), "webapp", "secret",
					CALLBACK);
			assertEquals(0, assertThrows(SSOClientException.class, secure::isAlive).getResponseCode());
		} finally {
			https.stop(0);
		}
	}

	@Test
	void requestUserWithUnknownTokenGives401() {
		assertEquals(401, assertThrows(SSOClientException.class, () -> client.requestUser("never-issued"))
				.getResponseCode());
	}
}
