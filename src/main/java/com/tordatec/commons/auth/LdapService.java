package com.tordatec.commons.auth;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * LDAP 서버에 접속해서 사용자 인증&정보조회 기능을 제공합니다.<br>
 * LDAP API 사용법:<br>
 * 
 * <pre>
 * LdapService ls = new LdapService("도메인", "ldap://서버ip:389");
 * ls.connect("userid", "password"); // 로그인 확인
 * String dispname = ls.queryAttr("userid", "displayname");
 * Map&lt;String, Object&gt; row = ls.queryAttrs("userid", "sn", "department",
 * 		"title", "telephonenumber", "mobile", "mail");
 * </pre>
 */
public class LdapService implements Closeable {

	private String domain;
	private String providerUrl;
	private String[] dc;
	private String searchBase;
	private String filter;

	private LdapContext ldapContext;

	/**
	 * 생성자
	 * 
	 * @param domain
	 *            도메인
	 * @param providerUrl
	 *            LDAP 프로토콜 URL (ldap://ip:port)
	 */
	public LdapService(String domain, String providerUrl) {
		this.domain = domain;
		this.providerUrl = providerUrl;

		dc = domain.split("\\.");
		searchBase = "DC=" + String.join(",DC=", dc);
		filter = "sAMAccountName=";
	}

	/**
	 * 사용자 정보로 로그인 가능 여부를 확인합니다. 사용자 로그인 처리를 하는것이 아니라, 아이디와 암호를 제대로 입력했는지 확인하는 것입니다.
	 * 
	 * @param username
	 *            사번
	 * @param password
	 *            암호
	 * @return 로그인 성공 true or false
	 * @throws NamingException
	 *             서버와 통신 불가 시
	 */
	public boolean connect(String username, String password) throws NamingException {
		if (password.isEmpty()) {
			return false; // 빈 암호의 simple bind는 인증 없는 bind로 성공하므로 로그인 실패로 처리
		}
		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		environment.put(Context.SECURITY_PRINCIPAL, username + "@" + domain);
		environment.put(Context.SECURITY_CREDENTIALS, password);
		environment.put(Context.PROVIDER_URL, providerUrl);
		if (providerUrl.startsWith("ldaps://")) {
			environment.put(Context.SECURITY_PROTOCOL, "ssl");
		}

		try {
			close(); // 이전 connect의 세션 반납
			ldapContext = new InitialLdapContext(environment, null); // JNDI connect
			return true;
		} catch (AuthenticationException ex) {
			return false;
		}
	}

	/**
	 * 사번으로 LDAP 사용자 속성들을 조회합니다. connect메소드 이후에 사용할 수 있습니다.
	 * 
	 * @param userid
	 *            사번
	 * @param attrNames
	 *            조회할 속성들 목록
	 * @return LDAP 속성들
	 * @throws NamingException
	 *             서버와 통신 불가 시
	 */
	public Map<String, Object> queryAttrs(String userid, String... attrNames) throws NamingException {
		Map<String, Object> result = new HashMap<>();

		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration<SearchResult> searchResults = ldapContext.search(searchBase,
				filter + escapeFilterValue(userid), searchControls);

		if (searchResults.hasMore()) {
			SearchResult searchResult = searchResults.next();
			Attributes attrs = searchResult.getAttributes();

			for (String attrName : attrNames) {
				Attribute attr = attrs.get(attrName);
				if (attr != null) {
					result.put(attrName, attr.get());
				}
			}
		}
		searchResults.close();

		return result;
	}

	/**
	 * {@link #queryAttrs(String, String...)} 호출 결과, 속성 값의 디폴트 리턴 타입은 Object이지만 String으로
	 * 리턴합니다.
	 * 
	 * @param userid
	 *            사번
	 * @param attrName
	 *            조회할 사용자 속성명
	 * @return 사용자 속성값
	 * @throws NamingException
	 *             서버와 통신 불가 시
	 */
	public String queryAttr(String userid, String attrName) throws NamingException {
		return (String) queryAttrs(userid, attrName).get(attrName);
	}

	/**
	 * 조회된 사용자 정보 출력(디버깅용)
	 * 
	 * @param userid
	 *            사번
	 * @throws NamingException
	 *             서버와 통신 불가 시
	 */
	void debugAttrs(String userid) throws NamingException {
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		NamingEnumeration<SearchResult> searchResults = ldapContext.search(searchBase,
				filter + escapeFilterValue(userid), searchControls);
		while (searchResults.hasMoreElements()) {
			SearchResult result = searchResults.next();
			System.out.println("result: " + result.getName());
			Attributes attrs = result.getAttributes();
			NamingEnumeration<String> ids = attrs.getIDs();
			while (ids.hasMore()) {
				String id = ids.next();
				System.out.println("id:" + id + ", attr:" + attrs.get(id));
			}
		}
	}

	/**
	 * LDAP 검색 필터 값의 특수문자(\ * ( ) NUL)를 이스케이프합니다.
	 * 
	 * @param value
	 *            필터에 넣을 값
	 * @return 이스케이프된 값 (null이면 null)
	 */
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (char ch : value.toCharArray()) {
			switch (ch) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/**
	 * LDAP 세션 종료 ({@link #connect(String, String)}에서 인증에 성공하면 LDAP 서버와 통신을 위한 세션이
	 * 생성되므로 자원 반납을 위해 사용 후 닫는 코드가 필요합니다)
	 */
	@Override
	public void close() {
		try {
			if (ldapContext != null) {
				ldapContext.close();
			}
		} catch (NamingException e) {
			// ignore
		}
	}
}
