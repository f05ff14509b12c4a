package stubs.ajax;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for Ajax's mobile gRPC gateway, which can't be reached here. It holds the accounts of
 * a data file (see accounts.txt beside it), answers the four calls the app makes, in framed
 * protobuf over HTTP with grpc-status in the headers, and records and prints each panic press.
 *
 * Run: java stubs/ajax-gateway/stubs/ajax/AjaxGateway.java stubs/ajax-gateway/accounts.txt 8089
 */
public final class AjaxGateway {
    static final String LOGIN_PASSWORD = "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.login_by_password.LoginByPasswordService/execute";
    static final String LOGIN_TOTP = "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.login_by_totp.LoginByTotpService/execute";
    static final String FIND_SPACES = "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.find_user_spaces_with_pagination.FindUserSpacesWithPaginationService/execute";
    static final String PRESS_PANIC = "/systems.ajax.api.mobile.v2.space.SpaceService/pressPanicButton";
    private static final int UNAUTHENTICATED = 16;
    private static final int PERMISSION_DENIED = 7;
    private static final int INVALID_ARGUMENT = 3;

    /** A recorded press; latitude and longitude are null when the app sent no location. */
    public static final class Press {
        public final String email;
        public final String spaceId;
        public final Double latitude;
        public final Double longitude;

        Press(String email, String spaceId, Double latitude, Double longitude) {
            this.email = email;
            this.spaceId = spaceId;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override public String toString() {
            return "panic pressed: account=" + email + " space=" + spaceId
                    + (latitude == null ? " without location" : " lat=" + latitude + " lon=" + longitude);
        }
    }

    private static final class Account {
        final String email;
        final String passwordHash;
        final String totpCode;
        final Map<String, String> spaces = new LinkedHashMap<>();

        Account(String email, String passwordHash, String totpCode) {
            this.email = email;
            this.passwordHash = passwordHash;
            this.totpCode = totpCode;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> totpRequests = new ConcurrentHashMap<>();
    private final List<Press> presses = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private AjaxGateway(Path accountsFile, int port) throws IOException {
        for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|", -1);
            Account account = new Account(parts[0].trim(), sha256Hex(parts[1].trim()),
                    "-".equals(parts[2].trim()) ? null : parts[2].trim());
            for (String space : parts[3].split(";")) {
                String[] idName = space.split("=", 2);
                account.spaces.put(idName[0].trim(), idName[1].trim());
            }
            accounts.put(account.email, account);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on loopback; port 0 takes a free one. */
    public static AjaxGateway start(Path accountsFile, int port) throws IOException {
        return new AjaxGateway(accountsFile, port);
    }

    public static void main(String[] args) throws IOException {
        AjaxGateway gateway = start(Path.of(args.length > 0 ? args[0] : "stubs/ajax-gateway/accounts.txt"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Ajax gateway stand-in on " + gateway.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Press> presses() {
        synchronized (presses) {
            return new ArrayList<>(presses);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<Integer, List<Object>> request = body.length < 5
                    ? new HashMap<>() : parse(Arrays.copyOfRange(body, 5, body.length));
            String token = exchange.getRequestHeaders().getFirst("client-session-token");
            byte[] reply;
            switch (exchange.getRequestURI().getPath()) {
                case LOGIN_PASSWORD: {
                    Account account = accounts.get(string(request, 1));
                    if (account == null || !account.passwordHash.equals(string(request, 2))) {
                        reply = field(2, field(1, "bad credentials".getBytes(StandardCharsets.UTF_8)));
                    } else if (account.totpCode != null) {
                        // A TOTP code under the public standard changes with time, but this stub
                        // compares against the fixed code read from the accounts file.
                        String requestId = UUID.randomUUID().toString();
                        totpRequests.put(requestId, account);
                        reply = field(2, field(2, field(1, requestId.getBytes(StandardCharsets.UTF_8))));
                    } else {
                        reply = loggedIn(account);
                    }
                    break;
                }
                case LOGIN_TOTP: {
                    Account account = totpRequests.get(String.valueOf(string(request, 4)));
                    if (account == null || !account.email.equals(string(request, 1))
                            || !account.totpCode.equals(string(request, 3))) {
                        reply = field(2, field(1, "bad code".getBytes(StandardCharsets.UTF_8)));
                    } else {
                        totpRequests.remove(string(request, 4));
                        reply = loggedIn(account);
                    }
                    break;
                }
                case FIND_SPACES: {
                    Account account = token == null ? null : sessions.get(token);
                    if (account == null) {
                        status(exchange, UNAUTHENTICATED, null);
                        return;
                    }
                    ByteArrayOutputStream spaces = new ByteArrayOutputStream();
                    for (Map.Entry<String, String> space : account.spaces.entrySet()) {
                        spaces.write(field(1, concat(field(1, utf8(space.getKey())), field(2, field(1, utf8(space.getValue()))))));
                    }
                    reply = field(1, spaces.toByteArray());
                    break;
                }
                case PRESS_PANIC: {
                    Account account = token == null ? null : sessions.get(token);
                    if (account == null) {
                        status(exchange, UNAUTHENTICATED, null);
                        return;
                    }
                    String spaceId = string(parse(bytes(request, 1)), 1);
                    if (!account.spaces.containsKey(spaceId)) {
                        status(exchange, PERMISSION_DENIED, null);
                        return;
                    }
                    Map<Integer, List<Object>> location = parse(bytes(request, 2));
                    Press press = new Press(account.email, spaceId, number(location, 1), number(location, 2));
                    presses.add(press);
                    System.out.println(press);
                    reply = field(1, new byte[0]);
                    break;
                }
                default:
                    // A standard gRPC server answers an unknown method with UNIMPLEMENTED (12);
                    // this stub sends INVALID_ARGUMENT instead.
                    status(exchange, INVALID_ARGUMENT, null);
                    return;
            }
            status(exchange, 0, reply);
        }
    }

    private byte[] loggedIn(Account account) {
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) hex.append(String.format("%02x", b & 0xff));
        sessions.put(hex.toString(), account);
        String userId = sha256Hex(account.email).substring(0, 24);
        return field(1, concat(field(1, token), field(2, field(1, utf8(userId)))));
    }

    /** grpc-status goes in the headers; a reply, when there is one, is one framed message. */
    private static void status(HttpExchange exchange, int status, byte[] reply) throws IOException {
        exchange.getResponseHeaders().set("content-type", "application/grpc");
        // Standard gRPC runs over HTTP/2 and sends grpc-status in trailers after a message. This
        // stub answers over the JDK server's HTTP/1.1 and puts the status in the headers, even
        // alongside a message.
        exchange.getResponseHeaders().set("grpc-status", Integer.toString(status));
        byte[] framed = reply == null ? new byte[0]
                : concat(ByteBuffer.allocate(5).put((byte) 0).putInt(reply.length).array(), reply);
        exchange.sendResponseHeaders(200, framed.length == 0 ? -1 : framed.length);
        if (framed.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(framed);
            }
        }
    }

    // Protobuf, as far as these four calls need it: varints, length-delimited and 64-bit fields.

    private static Map<Integer, List<Object>> parse(byte[] data) {
        Map<Integer, List<Object>> fields = new HashMap<>();
        int[] at = {0};
        while (data != null && at[0] < data.length) {
            long tag = varint(data, at);
            int number = (int) (tag >>> 3);
            Object value;
            switch ((int) (tag & 7)) {
                case 0: value = varint(data, at); break;
                case 1: value = ByteBuffer.wrap(data, at[0], 8).order(ByteOrder.LITTLE_ENDIAN).getDouble(); at[0] += 8; break;
                case 2: {
                    int length = (int) varint(data, at);
                    value = Arrays.copyOfRange(data, at[0], at[0] + length);
                    at[0] += length;
                    break;
                }
                // Protobuf also defines 32-bit fields (wire type 5) and groups, which this stub
                // rejects. It also reads every 64-bit field as a double.
                default: throw new IllegalArgumentException("unsupported wire type");
            }
            fields.computeIfAbsent(number, key -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    private static long varint(byte[] data, int[] at) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = data[at[0]++] & 0xff;
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    private static byte[] bytes(Map<Integer, List<Object>> fields, int number) {
        List<Object> values = fields.get(number);
        return values == null || !(values.get(0) instanceof byte[]) ? null : (byte[]) values.get(0);
    }

    private static String string(Map<Integer, List<Object>> fields, int number) {
        byte[] value = bytes(fields, number);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static Double number(Map<Integer, List<Object>> fields, int number) {
        List<Object> values = fields.get(number);
        return values == null ? null : (Double) values.get(0);
    }

    private static byte[] field(int number, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long v : new long[]{(number << 3) | 2, value.length}) {
            while ((v & ~0x7FL) != 0) {
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
        }
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(utf8(text))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
