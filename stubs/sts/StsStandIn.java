/*
 * A stand-in for AWS STS, which can't be reached here: a small HTTP server on 127.0.0.1 that
 * answers GetCallerIdentity only, for the tests and the example run. It checks each request's
 * AWS Signature Version 4 against the secret of the user whose access key id signed it, and knows
 * its users from a text file, one a line: access key id, secret access key, ARN.
 *
 * Run: java stubs/sts/StsStandIn.java [users file] [port]; port 0 takes a free one. It prints the
 * endpoint URL it listens on, to be handed to the SDK as -Daws.endpointUrl=...
 */
package sts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StsStandIn {

    private static final String NAMESPACE = "https://sts.amazonaws.com/doc/2011-06-15/";
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]+)");

    /** Access key id to {secret access key, ARN}. */
    private final Map<String, String[]> users = new HashMap<>();

    private StsStandIn(Path usersFile) throws IOException {
        for (String line : Files.readAllLines(usersFile)) {
            final String[] fields = line.trim().split("\\s+");
            if (fields.length == 3) {
                users.put(fields[0], new String[]{fields[1], fields[2]});
            }
        }
    }

    /** Starts a stand-in on 127.0.0.1 at the port (0: a free one) with the users of the file. */
    public static HttpServer start(Path usersFile, int port) throws IOException {
        final StsStandIn standIn = new StsStandIn(usersFile);
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(Path.of(args.length > 0 ? args[0] : "stubs/sts-users.txt"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            final String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        // Unlike STS, which also accepts GET requests for its query actions, this server refuses
        // any method but POST as InvalidAction.
        if (!"POST".equals(exchange.getRequestMethod()) || !"GetCallerIdentity".equals(form.get("Action"))) {
            error(exchange, 400, "InvalidAction", "Could not find operation " + form.get("Action"));
            return;
        }
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final Matcher credential = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (!credential.matches() || !users.containsKey(credential.group(1))) {
            error(exchange, 403, "InvalidClientTokenId", "The access key id in the request is not known.");
            return;
        }
        final String accessKeyId = credential.group(1);
        final String[] user = users.get(accessKeyId);
        // Unlike STS, this server checks only the signature; it does not compare the X-Amz-Date
        // age or the scope's date, region and service with anything, so an old or wrongly scoped
        // but correctly signed request is still answered.
        if (!signature(exchange, body, user[0], credential.group(2), credential.group(3)).equals(credential.group(4))) {
            error(exchange, 403, "SignatureDoesNotMatch",
                    "The request signature calculated with the secret access key of "
                            + accessKeyId + " does not match the signature provided.");
            return;
        }
        // UserId here is the access key id, whereas STS returns the caller's unique id.
        respond(exchange, 200, "<GetCallerIdentityResponse xmlns=\"" + NAMESPACE + "\">"
                + "<GetCallerIdentityResult><Arn>" + user[1] + "</Arn><UserId>" + accessKeyId + "</UserId>"
                + "<Account>" + user[1].split(":")[4] + "</Account></GetCallerIdentityResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</GetCallerIdentityResponse>");
    }

    /** The SigV4 signature of the request, as its signer should have computed it. */
    private static String signature(HttpExchange exchange, byte[] body, String secret, String scope,
                                    String signedHeaders) {
        final String path = exchange.getRequestURI().getRawPath();
        final String query = exchange.getRequestURI().getRawQuery();
        final String canonicalRequest = String.join("\n",
                exchange.getRequestMethod(),
                path == null || path.isEmpty() ? "/" : path,
                query == null ? "" : Arrays.stream(query.split("&"))
                        .map(pair -> pair.contains("=") ? pair : pair + "=")
                        .sorted().collect(Collectors.joining("&")),
                Arrays.stream(signedHeaders.split(";"))
                        .map(name -> name + ":" + headerValue(exchange.getRequestHeaders().get(name)) + "\n")
                        .collect(Collectors.joining()),
                signedHeaders,
                hex(sha256(body)));
        final String stringToSign = String.join("\n",
                "AWS4-HMAC-SHA256",
                exchange.getRequestHeaders().getFirst("X-Amz-Date"),
                scope,
                hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8))));
        byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        for (String part : scope.split("/")) {
            key = hmac(key, part);
        }
        return hex(hmac(key, stringToSign));
    }

    private static String headerValue(List<String> values) {
        return values == null ? "" : values.stream()
                .map(value -> value.trim().replaceAll(" +", " "))
                .collect(Collectors.joining(","));
    }

    /** Answers an STS error; its message starts with the code, so that a printed error names it. */
    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        respond(exchange, status, "<ErrorResponse xmlns=\"" + NAMESPACE + "\">"
                + "<Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + code + ": " + message + "</Message></Error>"
                + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static void respond(HttpExchange exchange, int status, String xml) throws IOException {
        final byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
