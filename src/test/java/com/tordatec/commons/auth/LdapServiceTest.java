package com.tordatec.commons.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tordatec.commons.auth.stubs.LdapStubServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

class LdapServiceTest {
	private static InMemoryDirectoryServer server;
	private static String url;

	@BeforeAll
	static void startDirectory() throws Exception {
		server = LdapStubServer.start(0, "example.com", "stubs/directory.ldif");
		url = "ldap://localhost:" + server.getListenPort();
	}

	@AfterAll
	static void stopDirectory() {
		server.shutDown(true);
	}

	@Test
	void connectChecksPassword() throws Exception {
		try (LdapService ls = new LdapService("example.com", url)) {
			assertTrue(ls.connect("hong", "hong1234"));
		}
		try (LdapService ls = new LdapService("example.com", url)) {
			assertFalse(ls.connect("hong", "wrong"));
		}
		try (LdapService ls = new LdapService("example.com", url)) {
			assertFalse(ls.connect("hong", ""));
		}
	}

	@Test
	void queryReadsAttributesOfUser() throws Exception {
		try (LdapService ls = new LdapService("example.com", url)) {
			assertTrue(ls.connect("kim", "kim5678"));
			Map<String, Object> row = ls.queryAttrs("kim", "sn", "department", "telephonenumber", "pager");
			assertEquals(3, row.size());
			assertEquals("김", row.get("sn"));
			assertEquals("인사팀", row.get("department"));
			assertEquals("02-1234-9999", row.get("telephonenumber"));
			assertEquals("김영희", ls.queryAttr("kim", "displayname"));
			assertTrue(ls.queryAttrs("nobody", "sn").isEmpty());
		}
	}

	@Test
	void filterCharactersMatchNobody() throws Exception {
		try (LdapService ls = new LdapService("example.com", url)) {
			assertTrue(ls.connect("hong", "hong1234"));
			assertTrue(ls.queryAttrs("*", "sn").isEmpty());
			assertTrue(ls.queryAttrs("h*)(sn=*", "sn").isEmpty());
		}
	}

	@Test
	void domainOfThreeLabelsSearchesWholeBase(@TempDir Path dir) throws Exception {
		Path ldif = dir.resolve("corp.ldif");
		Files.write(ldif, Arrays.asList("dn: DC=corp,DC=example,DC=com", "objectClass: domain", "",
				"dn: CN=lee,DC=corp,DC=example,DC=com", "objectClass: user", "sAMAccountName: lee",
				"userPrincipalName: lee@corp.example.com", "userPassword: lee1234", "sn: Lee"));
		InMemoryDirectoryServer corp = LdapStubServer.start(0, "corp.example.com", ldif.toString());
		try (LdapService ls = new LdapService("corp.example.com", "ldap://localhost:" + corp.getListenPort())) {
			assertTrue(ls.connect("lee", "lee1234"));
			assertEquals("Lee", ls.queryAttr("lee", "sn"));
		} finally {
			corp.shutDown(true);
		}
	}

	@Test
	void connectWithoutServerThrows() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		LdapService ls = new LdapService("example.com", "ldap://localhost:" + port);
		assertThrows(NamingException.class, () -> ls.connect("hong", "hong1234"));
	}
}
