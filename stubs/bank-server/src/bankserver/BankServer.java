/*
 * Stand-in for the savings society's bank server, for running and testing the app on this machine.
 *
 * The HTTP side: the auth address (step 1: the app POSTs JSON and gets a token, a session key
 * spelled by indexes into a random string, and the encrypted service address) and the service
 * address (step 2: the app GETs ?c=S<URL-encoded Base64 ciphertext> with header T: token and gets
 * the encrypted reply). It listens on 127.0.0.1 on a free port. The bank's state and rules are in
 * Bank; the data file it starts from is resources/bankserver/seed.txt, read from the classpath.
 */
package bankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** The bank server stand-in: start it, point the app (or a test) at {@link #authUrl()}, stop it. */
public final class BankServer {

    /** Path of the auth address (step 1), as on the real server. */
    public static final String AUTH_PATH = "/AuthServ/api/auth/apps";
    /** Path of the service address handed out, encrypted, in step 1. */
    public static final String SERVICE_PATH = "/svc";
    /** The data file, found as a classpath resource beside this class. */
    public static final String SEED_RESOURCE = "seed.txt";
    /** How long a token from step 1 can be used. */
    static final long TOKEN_MILLIS = 10 * 60 * 1000;

    /** A text message the bank sent. */
    public record Sms(String phone, String text) {
    }

    /** A loan as the bank holds it. */
    public record LoanInfo(String loanAccount, String customerId, String productCode, String productName,
                           BigDecimal principal, BigDecimal balance, String opened) {
    }

    /** A recorded stop-payment or standing-order instruction. */
    public record Instruction(String reference, String customerId, String accountId, String type,
                              String effectiveDate, String frequency, BigDecimal amount, String comment) {
    }

    private record Session(String key, long expires) {
    }

    private final Bank bank;
    private final HttpServer http;
    private final ExecutorService executor;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Sms> outbox = new CopyOnWriteArrayList<>();
    private final List<Consumer<Sms>> smsListeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private BankServer(Reader seed) throws IOException {
        bank = new Bank(this::deliver);
        try (Reader r = seed) {
            bank.load(r);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "bank-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext(AUTH_PATH, this::auth);
        http.createContext(SERVICE_PATH, this::service);
        http.start();
    }

    // ------------------------------------------------------------------ starting and stopping

    /** Starts on a free loopback port with the state read from the classpath resource bankserver/seed.txt. */
    public static BankServer start() throws IOException {
        return new BankServer(new InputStreamReader(BankServer.class.getResourceAsStream(SEED_RESOURCE),
                StandardCharsets.UTF_8));
    }

    /** Stops listening and drops the sessions. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        sessions.clear();
    }

    // ------------------------------------------------------------------ addresses

    /** The full auth address for step 1, e.g. http://127.0.0.1:41234/AuthServ/api/auth/apps */
    public String authUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + AUTH_PATH;
    }

    /** The service address handed to the app, encrypted, in step 1. */
    private String serviceUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + SERVICE_PATH;
    }

    // ------------------------------------------------------------------ SMS outbox

    /** The last SMS sent to a phone (any form: 0712..., +254 712..., 254712...), or null. */
    public Sms lastSmsTo(String phone) {
        String p = Bank.normalizePhone(phone);
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).phone().equals(p)) {
                return outbox.get(i);
            }
        }
        return null;
    }

    /** Calls the listener for every SMS sent from now on. */
    public void onSms(Consumer<Sms> listener) {
        smsListeners.add(listener);
    }

    private void deliver(Sms sms) {
        outbox.add(sms);
        for (Consumer<Sms> l : smsListeners) {
            l.accept(sms);
        }
    }

    // ------------------------------------------------------------------ direct use and state queries

    /** Handles a decrypted request text directly (no HTTP, no crypto) and returns the plain reply. */
    public String handle(String request) {
        return bank.handle(request);
    }

    /** The balance of an account given by id, or by alias when exactly one member uses that alias. */
    public BigDecimal balance(String accountIdOrAlias) {
        synchronized (bank) {
            return account(accountIdOrAlias).balance;
        }
    }

    /** The outstanding balance of a loan account. */
    public BigDecimal loanBalance(String loanAccount) {
        synchronized (bank) {
            Bank.Loan l = bank.loans.get(loanAccount);
            if (l == null) {
                throw new IllegalArgumentException("no loan account " + loanAccount);
            }
            return l.balance;
        }
    }

    /** All of a member's loans (paid-off ones included), in the order they were opened. */
    public List<LoanInfo> loans(String customerId) {
        member(customerId);
        return bank.loanInfos(customerId);
    }

    public boolean isRegistered(String customerId) {
        synchronized (bank) {
            return member(customerId).registered;
        }
    }

    /** The amount still due on a biller's account. */
    public BigDecimal billDue(String merchantId, String billAccount) {
        synchronized (bank) {
            Bank.Biller b = bank.billers.get(merchantId);
            Bank.Bill bill = b == null ? null : b.bills.get(billAccount.trim().toUpperCase(java.util.Locale.ROOT));
            if (bill == null) {
                throw new IllegalArgumentException("no bill account " + billAccount + " at " + merchantId);
            }
            return bill.due;
        }
    }

    public List<Instruction> stopCheques() {
        synchronized (bank) {
            return List.copyOf(bank.stopCheques);
        }
    }

    public List<Instruction> standingOrders() {
        synchronized (bank) {
            return List.copyOf(bank.standingOrders);
        }
    }

    private Bank.Member member(String customerId) {
        synchronized (bank) {
            Bank.Member m = bank.members.get(customerId);
            if (m == null) {
                throw new IllegalArgumentException("no member " + customerId);
            }
            return m;
        }
    }

    private Bank.Account account(String idOrAlias) {
        Bank.Account a = bank.accounts.get(idOrAlias);
        if (a != null) {
            return a;
        }
        Bank.Account found = null;
        for (Bank.Account x : bank.accounts.values()) {
            if (x.alias.equalsIgnoreCase(idOrAlias)) {
                if (found != null) {
                    throw new IllegalArgumentException("alias " + idOrAlias + " is used by more than one member;"
                            + " use the account id");
                }
                found = x;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no account " + idOrAlias);
        }
        return found;
    }

    // ------------------------------------------------------------------ step 1: auth

    private void auth(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // the app's request object; nothing in it is needed beyond its being well-formed
            try {
                MiniJson.parseObject(body);
            } catch (IllegalArgumentException e) {
                send(ex, 200, "application/json", "{\"respCode\":\"096\",\"message\":"
                        + MiniJson.quote("Malformed request: " + e.getMessage()) + "}");
                return;
            }

            // a random string, and the indexes into it that spell this token's session key
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            StringBuilder device = new StringBuilder();
            for (int i = 0; i < 40; i++) {
                device.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            StringBuilder key = new StringBuilder();
            StringBuilder indexes = new StringBuilder("[");
            for (int i = 0; i < 16; i++) {
                int at = random.nextInt(device.length());
                key.append(device.charAt(at));
                indexes.append(i == 0 ? "" : ",").append(at);
            }
            indexes.append(']');
            String token = hex(24);
            sessions.values().removeIf(s -> s.expires() < System.currentTimeMillis());
            sessions.put(token, new Session(key.toString(), System.currentTimeMillis() + TOKEN_MILLIS));

            String payload = "{\"Device\":" + MiniJson.quote(device.toString())
                    + ",\"Uri\":" + MiniJson.quote(AppCrypto.encrypt(serviceUrl(), key.toString())) + "}";
            String reply = "{\"respCode\":\"000\",\"message\":\"Authorized\""
                    + ",\"token\":" + MiniJson.quote(token)
                    + ",\"payload\":" + MiniJson.quote(payload)
                    + ",\"data\":" + MiniJson.quote(indexes.toString()) + "}";
            send(ex, 200, "application/json", reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            trySend(ex, 500, "text/plain", "server error");
        }
    }

    // ------------------------------------------------------------------ step 2: service

    private void service(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "GET only");
                return;
            }
            String token = ex.getRequestHeaders().getFirst("T");
            Session session = token == null ? null : sessions.get(token.trim());
            if (session == null || session.expires() < System.currentTimeMillis()) {
                send(ex, 401, "text/plain", "unknown or expired token");
                return;
            }
            String cipherText = queryParam(ex.getRequestURI().getRawQuery(), "c");
            if (cipherText == null || !cipherText.startsWith("S")) {
                send(ex, 400, "text/plain", "missing c=S<request>");
                return;
            }
            String request;
            try {
                request = AppCrypto.decrypt(cipherText.substring(1), session.key());
            } catch (GeneralSecurityException e) {
                send(ex, 400, "text/plain", "the request does not decrypt with this token's key");
                return;
            }
            send(ex, 200, "text/plain; charset=utf-8", AppCrypto.encrypt(bank.handle(request), session.key()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            trySend(ex, 500, "text/plain", "server error");
        }
    }

    /** A query parameter's value, URL-decoded, from the raw query. */
    static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            if (URLDecoder.decode(k, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void trySend(HttpExchange ex, int status, String type, String body) {
        try {
            send(ex, status, type, body);
        } catch (IOException | RuntimeException ignored) {
            // headers already gone; nothing more to say
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
