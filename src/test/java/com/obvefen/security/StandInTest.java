package com.obvefen.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.web.util.HtmlUtils;

import standin.AzureStandIn;
import standin.IdpStandIn;

/**
 * The application on port 8080 with the sample tenants, the stand-ins, and a browser that keeps
 * its cookies for one test and does not follow redirects.
 */
@SpringBootTest(webEnvironment = WebEnvironment.DEFINED_PORT,
        properties = "spring.sql.init.data-locations=file:stubs/data.sql")
abstract class StandInTest {

    static final String APP = "http://localhost:8080";

    private final CookieManager cookies = new CookieManager();
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();

    @Autowired
    private ServletWebServerApplicationContext context;

    @BeforeAll
    static void startStandIns() throws Exception {
        IdpStandIn.start();
        AzureStandIn.start();
    }

    void newSession() {
        cookies.getCookieStore().removeAll();
    }

    /**
     * The application's HTTP session of this browser.
     */
    HttpSession serverSession() throws Exception {
        String id = cookies.getCookieStore().getCookies().stream()
                .filter(cookie -> cookie.getName().equals("JSESSIONID")).findFirst().get().getValue();
        Context web = (Context) ((TomcatWebServer) context.getWebServer()).getTomcat().getHost().findChildren()[0];
        return web.getManager().findSession(id).getSession();
    }

    HttpResponse<String> get(String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(APP).resolve(url)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String url, String name, String value) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    static String location(HttpResponse<?> response) {
        assertEquals(302, response.statusCode(), () -> "not a redirect: " + response.body());
        return response.uri().resolve(response.headers().firstValue("Location").get()).toString();
    }

    /**
     * From the tenant's login page to the stand-in's form that posts the SAMLResponse.
     */
    HttpResponse<String> idpForm(String tenant, String loginQuery, String user) throws Exception {
        String start = location(get("/web/tn/" + tenant + "/login" + loginQuery));
        assertEquals(APP + "/web/saml/login/alias/" + tenant, start);
        String idp = location(get(start));
        assertTrue(idp.startsWith("http://localhost:9090/sso?SAMLRequest="), idp);
        return get(idp + "&user=" + user);
    }

    static String field(HttpResponse<String> form, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(form.body());
        assertTrue(matcher.find(), form.body());
        return HtmlUtils.htmlUnescape(matcher.group(1));
    }

    /**
     * Posts the form's SAMLResponse, or the one given, and returns where the application sends
     * the browser.
     */
    String postResponse(HttpResponse<String> form, String samlResponse) throws Exception {
        return location(post(field(form, "action=\"([^\"]+)\""), "SAMLResponse",
                samlResponse == null ? field(form, "name=\"SAMLResponse\" value=\"([^\"]+)\"") : samlResponse));
    }

    /**
     * Signs user in at tenant and answers the login page's description of the Subject.
     */
    String signIn(String tenant, String user) throws Exception {
        String loginPage = postResponse(idpForm(tenant, "", user), null);
        assertEquals(APP + "/web/tn/" + tenant + "/login?ext-auth", loginPage);
        HttpResponse<String> subject = get(loginPage);
        assertEquals(200, subject.statusCode());
        return subject.body();
    }
}
