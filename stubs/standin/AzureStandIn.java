/*
 * STAND-IN, not part of the product: Azure AD's token endpoint and the part of the Graph API 1.6
 * that ADSubjectInfoProvider calls, over the directory of stubs/azure-directory.json, on
 * https://127.0.0.1:443. stubs/hosts points login.microsoftonline.com and graph.windows.net here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tokens last an hour unless a test expires them; a test may also make the next Graph call fail
 * with 500.
 */
public class AzureStandIn {

    private static final Pattern STARTS_WITH = Pattern.compile("startswith\\((\\w+),'(.*)'\\)");
    private static final Pattern EQUALS = Pattern.compile("(\\w+) eq '(.*)'");

    private static AzureStandIn running;

    private final JSONObject directory;
    private final Map<String, Long> tokens = new HashMap<>();
    private boolean failNext;

    public static synchronized void start() throws Exception {
        if (running == null) {
            running = new AzureStandIn();
        }
    }

    /**
     * A test's own call: every token issued so far has expired.
     */
    public static void expireTokens() {
        synchronized (running) {
            running.tokens.replaceAll((token, expiry) -> 0L);
        }
    }

    /**
     * A test's own call: the next Graph call answers 500.
     */
    public static void failNextRequest() {
        synchronized (running) {
            running.failNext = true;
        }
    }

    private AzureStandIn() throws Exception {
        directory = new JSONObject(Files.readString(Paths.get("stubs/azure-directory.json")));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(StandIns.keyStore("azure.jks"), StandIns.PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, new JSONObject().put("error", e.toString()));
            }
        });
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (!path[0].equals(directory.getString("tenant"))) {
            send(exchange, 404, error("Request_ResourceNotFound"));
        } else if (path.length == 3 && path[2].equals("token")) {
            token(exchange, StandIns.parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Long expiry = authorization == null ? null : tokens.get(authorization.replace("Bearer ", ""));
            if (expiry == null) {
                send(exchange, 401, error("Authentication_MissingOrMalformed"));
            } else if (expiry < System.currentTimeMillis()) {
                send(exchange, 401, error("Authentication_ExpiredToken"));
            } else if (failNext) {
                failNext = false;
                send(exchange, 500, error("Service_InternalServerError"));
            } else {
                graph(exchange, path, StandIns.parameters(exchange.getRequestURI().getRawQuery()));
            }
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        if (!directory.getString("clientId").equals(form.get("client_id"))
                || !directory.getString("clientSecret").equals(form.get("client_secret"))) {
            send(exchange, 401, new JSONObject().put("error", "invalid_client")
                    .put("error_description", "Invalid client secret is provided."));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + 3600_000);
        send(exchange, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", "3600")
                .put("resource", form.get("resource")).put("access_token", token));
    }

    /**
     * users[/{objectId or UPN}[/memberOf|/manager]] and groups[/{objectId}/members].
     */
    private void graph(HttpExchange exchange, String[] path, Map<String, String> query) throws IOException {
        boolean users = path[1].equals("users");
        List<JSONObject> all = users ? list(directory.getJSONArray("users"), null)
                : list(directory.getJSONArray("groups"), "Group");
        if (path.length == 2) {
            send(exchange, 200, collection(filter(all, query.get("$filter")), query.get("$top")));
            return;
        }
        JSONObject object = find(all, path[2]);
        if (object == null) {
            send(exchange, 404, error("Request_ResourceNotFound"));
        } else if (path.length == 3) {
            send(exchange, 200, object);
        } else if (path[3].equals("manager")) {
            JSONObject manager = find(all, directory.getJSONObject("managers").optString(object.getString("objectId")));
            send(exchange, manager == null ? 404 : 200, manager == null ? error("Request_ResourceNotFound") : manager);
        } else if (path[3].equals("members")) {
            List<JSONObject> members = new ArrayList<>();
            for (Object id : directory.getJSONObject("members").getJSONArray(object.getString("objectId"))) {
                members.add(find(list(directory.getJSONArray("users"), null), id.toString()));
            }
            send(exchange, 200, collection(members, query.get("$top")));
        } else {
            List<JSONObject> memberOf = new ArrayList<>();
            for (JSONObject group : list(directory.getJSONArray("groups"), null)) {
                if (directory.getJSONObject("members").getJSONArray(group.getString("objectId")).toList()
                        .contains(object.getString("objectId"))) {
                    memberOf.add(group);
                }
            }
            send(exchange, 200, collection(memberOf, query.get("$top")));
        }
    }

    private static List<JSONObject> list(JSONArray objects, String objectType) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            if (objectType == null || objectType.equals(objects.getJSONObject(i).getString("objectType"))) {
                list.add(objects.getJSONObject(i));
            }
        }
        return list;
    }

    /**
     * By objectId, or a user by userPrincipalName; case is ignored.
     */
    private static JSONObject find(List<JSONObject> objects, String id) {
        for (JSONObject object : objects) {
            if (id.equalsIgnoreCase(object.getString("objectId")) || id.equalsIgnoreCase(object.optString("userPrincipalName"))) {
                return object;
            }
        }
        return null;
    }

    private static List<JSONObject> filter(List<JSONObject> objects, String filter) {
        if (filter == null) {
            return objects;
        }
        Matcher startsWith = STARTS_WITH.matcher(filter);
        Matcher equals = EQUALS.matcher(filter);
        boolean prefix = startsWith.matches();
        Matcher matcher = prefix ? startsWith : equals;
        if (!prefix && !equals.matches()) {
            throw new IllegalArgumentException("Unsupported filter " + filter);
        }
        String value = matcher.group(2).replace("''", "'").toLowerCase();
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject object : objects) {
            String property = object.optString(matcher.group(1)).toLowerCase();
            if (prefix ? property.startsWith(value) : property.equals(value)) {
                result.add(object);
            }
        }
        return result;
    }

    private static JSONObject collection(List<JSONObject> objects, String top) {
        int size = top == null ? objects.size() : Math.min(objects.size(), Integer.parseInt(top));
        return new JSONObject().put("value", new JSONArray(objects.subList(0, size)));
    }

    private static JSONObject error(String code) {
        return new JSONObject().put("odata.error", new JSONObject().put("code", code)
                .put("message", new JSONObject().put("lang", "en").put("value", code)));
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
