import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.tordatec.commons.auth.LdapService;
import com.tordatec.commons.auth.SSOClient;
import com.tordatec.commons.auth.SSOClientException;

/**
 * 예제 프로그램: 라이브러리를 호출하는 웹앱의 역할을 대신합니다 (README 참고).<br>
 * ldap &lt;domain&gt; &lt;ldap-url&gt; &lt;userid&gt; &lt;password&gt;<br>
 * sso &lt;sso-url&gt; &lt;client-id&gt; &lt;client-secret&gt; &lt;callback-url&gt; [code]
 */
public class SecurityExample {

	/**
	 * 예제 실행
	 * 
	 * @param args
	 *            ldap 또는 sso 와 그 인자들
	 * @throws Exception
	 *             서버와 통신 불가 시
	 */
	public static void main(String[] args) throws Exception {
		if ("ldap".equals(args[0])) {
			String userid = args[3];
			LdapService ls = new LdapService(args[1], args[2]);
			try {
				if (!ls.connect(userid, args[4])) {
					System.out.println("login failed: " + userid);
					return;
				}
				System.out.println("displayname: " + ls.queryAttr(userid, "displayname"));
				System.out.println(ls.queryAttrs(userid, "sn", "department", "title", "telephonenumber", "mobile",
						"mail"));
			} finally {
				ls.close();
			}
		} else {
			SSOClient client = new SSOClient(args[1], args[2], args[3], args[4]);
			try {
				System.out.println("alive: " + client.isAlive());
				System.out.println("redirect: " + client.getRedirectUrl("/home"));
				if (args.length > 5) {
					String token = client.requestAccessToken(args[5]);
					System.out.println("token: " + token);
					Matcher m = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]*)\"").matcher(token);
					System.out.println("user: " + client.requestUser(m.find() ? m.group(1) : ""));
				}
			} catch (SSOClientException ex) {
				System.out.println("SSO error " + ex.getResponseCode() + ": " + ex.getResponseBody());
			}
		}
	}
}
