package com.tordatec.commons.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

/**
 * 중앙 SSO 서버 연동을 위한 java API 클라이언트. 개발자 콘솔에 등록되는 client 정보(소유주, client-id,
 * client-secret)로 통신합니다.
 */
public class SSOClient {
	private static final String URI_HEALTH_CHECK = "/status"; // SSO 서버 장애 여부 체크용
	private static final String URI_AUTHORIZE = "/oauth/authorize"; // SSO 서버 인증 요청(redirect-url)
	private static final String URI_TOKEN = "/oauth/token"; // SSO 서버에 인증 완료된 code로 token을 요청(full-url)
	private static final String URI_USER = "/api/user"; // SSO 서버가 발급받은 사용자 정보 요청

	private static final int BUFFER_SIZE = 8192;
	private static final int DEFAULT_HTTP_TIMEOUT = 10000;

	private String ssoServerUrl;
	private String clientId;
	private String callbackUrl;
	private int httpConnTimeout;
	private int httpReadTimeout;
	private String basicClientToken;

	/**
	 * 생성자
	 * 
	 * @param ssoServerUrl
	 *            SSO 서버 URL. (로컬 개발환경은 http://localhost/sso)
	 * @param clientId
	 *            클라이언트 Id
	 * @param clientSecret
	 *            클라이언트 암호
	 * @param callbackUrl
	 *            콜백 받을 URL (상용 서버 URL이므로 https 프로토콜을 사용해야함)
	 * @param httpConnTimeout
	 *            HTTP 커넥션 맺을 때까지 걸리는 타임아웃(ms)
	 * @param httpReadTimeout
	 *            HTTP 커넥션 맺은 후 데이터를 읽을 때 걸리는 타임아웃(ms)
	 */
	public SSOClient(String ssoServerUrl, String clientId, String clientSecret, String callbackUrl, int httpConnTimeout,
			int httpReadTimeout) {
		this.ssoServerUrl = ssoServerUrl;
		this.clientId = clientId;
		this.callbackUrl = callbackUrl;
		this.httpConnTimeout = httpConnTimeout;
		this.httpReadTimeout = httpReadTimeout;

		this.basicClientToken = DatatypeConverter
				.printBase64Binary((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 생성자
	 * 
	 * @param ssoServerUrl
	 * @param clientId
	 * @param clientSecret
	 * @param callbackUrl
	 */
	public SSOClient(String ssoServerUrl, String clientId, String clientSecret, String callbackUrl) {
		this(ssoServerUrl, clientId, clientSecret, callbackUrl, DEFAULT_HTTP_TIMEOUT, DEFAULT_HTTP_TIMEOUT);
	}

	/**
	 * filter를 거칠 경로. SSO 서버 인증를 위해 보내기전에 내부적으로 필요한 정보만 URI에 붙입니다. 사용자 정보에 대한 Request,
	 * Response 전체를 통신하므로 SSO 서버 내부에서는 무상태성입니다.
	 * 
	 * @param state
	 *            이동할 경로(/home, /board)
	 * @return SSO 서버 인증을 받기 위한 URL
	 */
	public String getRedirectUrl(String state) {
		return ssoServerUrl + URI_AUTHORIZE + "?response_type=code&client_id=" + clientId + "&redirect_uri="
				+ encode(callbackUrl) + "&scope=login&state=" + encode(state);
	}

	/**
	 * SSO 서버 상태 체크
	 * 
	 * @return true(OK), false(NG)
	 * @throws SSOClientException
	 *             API 호출시 예외 발생(네트워크 문제 등)
	 */
	public boolean isAlive() throws SSOClientException {
		HttpURLConnection httpConn = null;
		try {
			httpConn = this.defaultHttpConn(ssoServerUrl + URI_HEALTH_CHECK);
			httpConn.setRequestMethod("GET");
			httpConn.setDoOutput(false);
			httpConn.setDoInput(true);

			// Do Connection
			return "ok".equalsIgnoreCase(readResponse(httpConn));
		} catch (SSOClientException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new SSOClientException(ex);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	/**
	 * SSO 서버에 인증받은 Code로 토큰 발급
	 * 
	 * @param code
	 *            SSO 서버에 인증받은 Code로 토큰 발급
	 * @return {"access_token":"token-string","token_type":"bearer"}
	 * @throws SSOClientException
	 *             API 호출시 예외 발생(네트워크 문제 등)
	 */
	public String requestAccessToken(String code) throws SSOClientException {
		HttpURLConnection httpConn = null;
		try {
			httpConn = this.defaultHttpConn(ssoServerUrl + URI_TOKEN);
			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);

			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConn.setRequestProperty("Authorization", "Basic " + basicClientToken);

			// Do Connection
			writeRequest(httpConn,
					"code=" + encode(code) + "&grant_type=authorization_code&redirect_uri=" + encode(callbackUrl));
			return readResponse(httpConn);
		} catch (SSOClientException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new SSOClientException(ex);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	/**
	 * SSO 서버로부터 Access Token으로 해당 사용자 정보 요청
	 * 
	 * @param accessToken
	 *            SSO 서버로부터 발급받은 Access Token
	 * @return 사용자 정보 {"id":"userid","last_name":"성","first_name":"이름","email":
	 *         "메일주소","email_name":"계정ID","full_name":"전체이름"}
	 * @throws SSOClientException
	 *             API 호출시 예외 발생(네트워크 문제 등)
	 */
	public String requestUser(String accessToken) throws SSOClientException {
		HttpURLConnection httpConn = null;
		try {
			httpConn = this.defaultHttpConn(ssoServerUrl + URI_USER);
			httpConn.setRequestMethod("GET");
			httpConn.setDoOutput(false);
			httpConn.setDoInput(true);

			httpConn.setRequestProperty("Authorization", "Bearer " + accessToken);

			// Do Connection
			return readResponse(httpConn);
		} catch (SSOClientException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new SSOClientException(ex);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	/**
	 * {@link HttpURLConnection} 기본 설정 적용
	 * 
	 * @param url
	 *            연결할 서버 url
	 * @return HTTP 연결 정보
	 * @throws IOException 통신 오류 시
	 */
	private HttpURLConnection defaultHttpConn(String url) throws IOException {
		HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
		// 접속이 SSL일때는 JVM 기본 trust store와 호스트명으로 서버 인증서를 검증한다.
		TrustSSL.setSSLConnection(httpConn);
		httpConn.setConnectTimeout(httpConnTimeout);
		httpConn.setReadTimeout(httpReadTimeout);
		httpConn.setUseCaches(false);
		return httpConn;
	}

	/**
	 * URL 쿼리, form 값 인코딩 (UTF-8)
	 * 
	 * @param value
	 *            인코딩할 값 (null이면 "null")
	 * @return 인코딩된 값
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * 보낼 데이터(request body)를 연결정보에 write
	 * 
	 * @param httpConn
	 *            HTTP 연결 정보
	 * @param body
	 *            보내려는 데이터
	 * @throws IOException 통신 오류 시
	 */
	private void writeRequest(HttpURLConnection httpConn, String body) throws IOException {
		try (OutputStream out = httpConn.getOutputStream()) {
			write(body, StandardCharsets.UTF_8, out);
		}
	}

	/**
	 * 연결정보에서 수신 데이터(response body) 읽기
	 * 
	 * @param httpConn
	 *            HTTP 연결 정보
	 * @return 수신 데이터
	 * @throws IOException 통신 오류 시
	 */
	private String readResponse(HttpURLConnection httpConn) throws IOException {
		InputStream in = null;
		try {
			try {
				in = httpConn.getInputStream();
			} catch (IOException ex) {
				in = httpConn.getErrorStream();
			}

			int responseCode = httpConn.getResponseCode();
			String body = read(in, StandardCharsets.UTF_8);

			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new SSOClientException(responseCode, body);
			}

			return body;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * 문자열 write
	 * 
	 * @param data
	 *            보낼 데이터
	 * @param charset
	 *            문자셋. UTF-8, EUC-KR 등
	 * @param out
	 *            HTTP 요청 정보
	 * @throws IOException 통신 오류 시
	 */
	private static void write(String data, Charset charset, OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, charset);
		writer.write(data);
		writer.flush();
	}

	/**
	 * 문자열 read
	 * 
	 * @param in
	 *            HTTP 응답 정보
	 * @param charset
	 *            문자셋. UTF-8, EUC-KR 등
	 * @return 수신 데이터
	 * @throws IOException 통신 오류 시
	 */
	private static String read(InputStream in, Charset charset) throws IOException {
		if (in == null) {
			return "";
		}

		StringBuilder out = new StringBuilder(BUFFER_SIZE);
		InputStreamReader reader = new InputStreamReader(in, charset);
		char[] buffer = new char[BUFFER_SIZE];
		int charsRead;
		while ((charsRead = reader.read(buffer)) != -1) {
			out.append(buffer, 0, charsRead);
		}
		return out.toString();
	}

	/*
	 * SSL 통신을 사용할 경우 사용한다.
	 */
	private static final class TrustSSL {
		private static final String PROTOCOL_HTTPS = "https";

		private static X509TrustManager DEFAULT_TRUST_MANAGER; // JVM 기본 trust store

		private static final TrustManager[] TRUST_CERTS = new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				DEFAULT_TRUST_MANAGER.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				DEFAULT_TRUST_MANAGER.checkServerTrusted(chain, authType);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return DEFAULT_TRUST_MANAGER.getAcceptedIssuers();
			}
		} };

		public static SSLContext SSL_CONTEXT;
		public static HostnameVerifier HOSTNAME_VERIFIER;

		static {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				DEFAULT_TRUST_MANAGER = (X509TrustManager) factory.getTrustManagers()[0];
				SSL_CONTEXT = SSLContext.getInstance("SSL");
				SSL_CONTEXT.init(null, TRUST_CERTS, new SecureRandom());
			} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
				SSL_CONTEXT = null;
			}

			HOSTNAME_VERIFIER = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					// 인증서와 호스트명이 맞지 않을 때만 호출되므로 JDK 기본 검증기에 맡긴다(거부).
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			};
		}

		public static boolean setSSLConnection(HttpURLConnection httpConn) {
			if (httpConn != null) {
				URL url = httpConn.getURL();
				if (PROTOCOL_HTTPS.equals(url.getProtocol())) {
					HttpsURLConnection httpsConn = (HttpsURLConnection) httpConn;
					httpsConn.setSSLSocketFactory(SSL_CONTEXT.getSocketFactory());
					httpsConn.setHostnameVerifier(HOSTNAME_VERIFIER);
					return true;
				}
			}
			return false;
		}
	}
}
