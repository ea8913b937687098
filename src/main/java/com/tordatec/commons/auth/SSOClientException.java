package com.tordatec.commons.auth;

import java.io.IOException;

/**
 * {@link SSOClient}에서 발생시키는 예외<br>
 * {@link IOException} 을 상속하므로 다른 네트워크 예외를 체크할 때 중복해서 예외 처리 가능.
 */
public class SSOClientException extends IOException {
	private static final long serialVersionUID = -8008311353037989433L;
	
	private int responseCode;
	private String responseBody;
	
	/**
	 * 생성자
	 * @param responseCode HTTP 응답코드
	 * @param responseBody 문자열 응답
	 */
	public SSOClientException(int responseCode , String responseBody) {
		super("Status: [" + responseCode + "] " + responseBody);
		this.responseCode = responseCode;
		this.responseBody = responseBody;
	}
	
	/**
	 * 생성자
	 * @param cause 예외 원인
	 */
	public SSOClientException(Throwable cause){
		super(cause);
	}
	
	/**
	 * HTTP 응답 코드 반환 (예외가 발생하고 응답이 있는경우. 연결이 없는경우는 0)
	 * @return HTTP 응답 코드 (200:정상처리, 404:요청 URL이 없음, 500:서버내부 장애)
	 */
	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * 서버로 부터 받은 응답 데이터(주로 예외 발생시 이유가 기록된다)
	 * @return 서버로 부터 받은 응답 데이터
	 */
	public String getResponseBody() {
		return responseBody;
	}
}
