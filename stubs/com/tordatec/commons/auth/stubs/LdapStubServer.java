package com.tordatec.commons.auth.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

/**
 * 스탠드인(stand-in): 회사 Active Directory 대신 쓰는 테스트용 LDAP 서버.<br>
 * UnboundID의 인메모리 LDAP 서버를 도메인의 base DN(DC=example,DC=com)으로 띄우고 LDIF 파일을 적재합니다. 스키마
 * 검사는 끕니다(sAMAccountName, userPrincipalName). Active Directory처럼 userid@domain(userPrincipalName)
 * 으로 bind 할 수 있습니다.
 */
public class LdapStubServer {

	/**
	 * 스탠드인 서버를 시작합니다.
	 * 
	 * @param port
	 *            수신 포트 (0이면 빈 포트)
	 * @param domain
	 *            도메인 (example.com)
	 * @param ldifPath
	 *            적재할 LDIF 파일 경로
	 * @return 시작된 서버 (getListenPort()로 포트 확인, shutDown(true)로 종료)
	 * @throws LDAPException
	 *             시작 또는 LDIF 적재 실패 시
	 */
	public static InMemoryDirectoryServer start(int port, String domain, String ldifPath) throws LDAPException {
		String baseDN = "DC=" + domain.replace(".", ",DC=");
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", port));
		InMemoryDirectoryServer[] holder = new InMemoryDirectoryServer[1];
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				SimpleBindRequest bind = request.getRequest();
				String name = bind.getBindDN();
				if (name.contains("@")) {
					SearchResultEntry entry = holder[0].searchForEntry(baseDN, SearchScope.SUB,
							Filter.createEqualityFilter("userPrincipalName", name));
					if (entry == null) {
						throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
					}
					request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
				}
			}
		});
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		holder[0] = server;
		server.importFromLDIF(true, ldifPath);
		server.startListening();
		return server;
	}

	/**
	 * 수동 실행: port domain ldif-file
	 * 
	 * @param args
	 *            포트, 도메인, LDIF 파일
	 * @throws LDAPException
	 *             시작 실패 시
	 */
	public static void main(String[] args) throws LDAPException {
		InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("LDAP stand-in listening on ldap://localhost:" + server.getListenPort());
	}
}
