// Stand-in for the app's back end: the update server (version, globals, DB meta, H5 pages,
// business files, APK), the business service (saveSellGas, log lines) and the card cloud
// (ReadCard, WriteGasCard, WriteNewCard). A small HTTP server on the loopback address that serves
// its data folder and prints each call on standard output. The first path segment is the
// application name typed in SetActivity: base = http://<loopback>:<port>/<app>; it serves only its
// own application (hybrid unless named), answering 404 under any other. Each sale saved through
// saveSellGas is kept as one line in sales.txt in the data folder, its id being its line number.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class StubServer {
    /** The business files' folder in data/, the globals' REMOTE_BZ_PREFIX. */
    private static final String BZ = "bz/";
    /** The saved sales' file in data/, one JSON line a sale. */
    private static final String SALES = "sales.txt";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir;
    private final String app;
    private volatile int appVer = 1;

    private StubServer(int port, File dataDir, String app) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        this.app = app;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts serving dataDir as the application hybrid on the loopback address; port 0 picks a free port. */
    public static StubServer start(int port, File dataDir) throws IOException {
        return start(port, dataDir, "hybrid");
    }

    public static StubServer start(int port, File dataDir, String app) throws IOException {
        StubServer server = new StubServer(port, dataDir, app);
        server.http.start();
        System.out.println("[stub-server] " + server.dataDir + " on http://"
                + server.http.getAddress().getAddress().getHostAddress() + ":" + server.getPort() + "/" + app);
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The version /rs/dir/version reports; the app updates its APK when it is above its versionCode. */
    public void setAppVer(int appVer) {
        this.appVer = appVer;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port [data folder, default stubs/server/data] [appVer, default 1] [application, default hybrid]. */
    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/data"),
                args.length > 3 ? args[3] : "hybrid");
        if (args.length > 2) {
            server.setAppVer(Integer.parseInt(args[2]));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[stub-server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + shorten(body)));
        String raw = ex.getRequestURI().getRawPath();
        int cut = raw.indexOf('/', 1);
        String path = cut < 0 ? "/" : raw.substring(cut);
        if (!raw.substring(1, cut < 0 ? raw.length() : cut).equals(app)) {
            reply(ex, 404, "not found: no application " + raw);
            return;
        }
        InetSocketAddress local = ex.getLocalAddress();
        String base = "http://" + local.getAddress().getHostAddress() + ":" + local.getPort() + (cut < 0 ? raw : raw.substring(0, cut));
        try {
            if (path.equals("/") && "POST".equals(ex.getRequestMethod())) {
                reply(ex, 200, "ok");
            } else if (path.equals("/rs/dir/version")) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
                        files(dataDir).stream().filter(f -> !f.getName().equals(SALES)).mapToLong(File::lastModified).max().orElse(0)));
                reply(ex, 200, "{\"appVer\":" + appVer + ",\"hybrid_version\":\"" + time + "\"}");
            } else if (path.equals("/rs/dir/global")) {
                reply(ex, 200, text(new File(dataDir, "globals.json")).replace("${base}", base));
            } else if (path.equals("/rs/db/meta2/") || path.equals("/rs/db/meta2")) {
                reply(ex, 200, text(new File(dataDir, "meta.json")));
            } else if (path.equals("/rs/dir")) {
                String query = ex.getRequestURI().getRawQuery();
                String dir = URLDecoder.decode(query == null ? "" : query.replaceFirst("^.*?path=", "").replaceFirst("&.*$", ""), "UTF-8");
                reply(ex, 200, listing(dir, false));
            } else if (path.equals("/rs/dir2")) {
                reply(ex, 200, listing(BZ, true));
            } else if (path.startsWith("/rs/dir/") || path.startsWith("/rs/dir2/")) {
                sendFile(ex, URLDecoder.decode(path.substring(path.indexOf('/', 4) + 1), "UTF-8"));
            } else if (path.equals("/rs/logic/saveSellGas")) {
                reply(ex, 200, "{\"code\":200,\"id\":" + saveSale(new JSONObject(body)) + "}");
            } else if (path.equals("/rs/log")) {
                reply(ex, 200, "{\"code\":200}");
            } else if (path.equals("/cloud/ReadCard")) {
                reply(ex, 200, readCard(new JSONObject(body)));
            } else if (path.startsWith("/cloud/WriteGasCard/") || path.startsWith("/cloud/WriteNewCard/")) {
                reply(ex, 200, writeCard(new JSONObject(body), path.startsWith("/cloud/WriteNewCard/")));
            } else if ("GET".equals(ex.getRequestMethod())) {
                sendFile(ex, URLDecoder.decode(path.substring(1), "UTF-8"));
            } else {
                reply(ex, 404, "not found");
            }
        } catch (Exception e) {
            // The card cloud answers a request it cannot work on with Err/Exception, others with 500.
            String msg = JSONObject.quote(String.valueOf(e.getMessage() == null ? e : e.getMessage()));
            reply(ex, path.startsWith("/cloud/") ? 200 : 500, "{\"Err\":" + msg + ",\"Exception\":" + msg + "}");
        }
    }

    /** Appends the sale with its id, the next line number of sales.txt, and returns the id. */
    private synchronized int saveSale(JSONObject sale) throws Exception {
        Path file = new File(dataDir, SALES).toPath();
        int id = Files.exists(file) ? Files.readAllLines(file).size() + 1 : 1;
        Files.write(file, (sale.put("id", id) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return id;
    }

    /** `path,value|path,value`: data-relative paths of the files under dir, each with its mtime or md5. */
    private String listing(String dir, boolean md5) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File f : files(inData(dir))) {
            sb.append(sb.length() == 0 ? "" : "|")
                    .append(dataDir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'))
                    .append(',').append(md5 ? md5(f) : String.valueOf(f.lastModified()));
        }
        return sb.toString();
    }

    private static List<File> files(File dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            return walk.filter(Files::isRegularFile).sorted().map(Path::toFile).collect(Collectors.toList());
        }
    }

    private File inData(String rel) throws IOException {
        File f = new File(dataDir, rel).getCanonicalFile();
        if (!f.toPath().startsWith(dataDir.toPath())) {
            throw new IOException("outside the data folder: " + rel);
        }
        return f;
    }

    private void sendFile(HttpExchange ex, String rel) throws IOException {
        File f = inData(rel);
        if (!f.isFile()) {
            reply(ex, 404, "not found: " + rel);
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        System.out.println("[stub-server]   -> 200 " + rel + " (" + bytes.length + " bytes)");
        send(ex, 200, bytes);
    }

    private static String md5(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        System.out.println("[stub-server]   -> " + code + " " + shorten(text));
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String shorten(String text) {
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- card cloud ----
    // The card record, at byte 22 of a 102 card (its MSG2 zone), at byte 32 of a 4442 or 24C02
    // card (past the 4442's protected zone), at byte 0 of a 1608's user area at 640 (read only):
    //   +0 flag 01 = issued by this system, +1..+16 card number kh (ASCII, 00-padded),
    //   +17..+20 gas of the last sale ql, +21..+22 sale count cs, +23..+26 total gas ljgql;
    // numbers big-endian, gas in hundredths. CardType: 0 = 102, 1 = 4442, 3 = 24C02, 6 = 1608.
    private static final int KH = 1, QL = 17, CS = 21, LJGQL = 23;

    private static int recordAt(String cardType) {
        return "0".equals(cardType) ? 22 : 32;
    }

    /**
     * The card's password list: a 102 card's code as read (bytes 10-11) then the default F0F0; a
     * 4442 card's default FFFFFF then the system's password kmm for it (when kmm is 6 hex digits);
     * none (000000) else.
     */
    private static String password(String cardType, String hex, String kmm) {
        return "0".equals(cardType) ? hex.substring(20, 24) + "F0F0"
                : "1".equals(cardType) ? "FFFFFF" + (isPassword(cardType, kmm) ? kmm : "") : "000000";
    }

    /** Whether kmm can be the card's password: 4 hex digits for a 102 card, 6 for a 4442. */
    private static boolean isPassword(String cardType, String kmm) {
        return "0".equals(cardType) && kmm.matches("[0-9A-Fa-f]{4}") || "1".equals(cardType) && kmm.matches("[0-9A-Fa-f]{6}");
    }

    private String readCard(JSONObject req) throws Exception {
        String type = req.optString("CardType");
        String info = req.getString("cardinfo");
        JSONObject r = new JSONObject().put("Err", JSONObject.NULL).put("Exception", JSONObject.NULL)
                .put("CscKmm", info.contains("|") ? "000000" : password(type, info, ""));
        if ("0".equals(req.optString("operatetype"))) {
            return r.toString(); // a 102 card's password request: only its first 22 bytes come
        }
        int at = recordAt(type);
        if (info.contains("|")) {
            info = info.split("\\|")[4];
            at = 0;
        }
        byte[] card = hex(info);
        if (card[at] != 1) {
            return r.put("Err", "非本系统卡！").toString();
        }
        return r.put("CardType", type).put("kh", new String(card, at + KH, 16, StandardCharsets.US_ASCII).replace("\0", ""))
                .put("ql", getInt(card, at + QL, 4) / 100.0).put("cs", getInt(card, at + CS, 2))
                .put("ljgql", getInt(card, at + LJGQL, 4) / 100.0).toString();
    }

    /**
     * Kdata: the posted card image with the card record (issue) or the sale (sell) written in;
     * WscKmm: the password to give the card, kmm on issue, nn (keep) on a sale.
     */
    private String writeCard(JSONObject req, boolean issue) throws Exception {
        String type = req.getString("CardType");
        String data = req.getString("CardData");
        byte[] card = hex(data);
        int at = recordAt(type);
        String kh = req.get("kh").toString();
        byte[] khBytes = kh.getBytes(StandardCharsets.US_ASCII);
        if (khBytes.length > 16) {
            throw new IllegalArgumentException("卡号过长：" + kh);
        }
        if (issue) {
            card[at] = 1;
            java.util.Arrays.fill(card, at + KH, at + KH + 16, (byte) 0);
            System.arraycopy(khBytes, 0, card, at + KH, khBytes.length);
        } else if (card[at] != 1 || !kh.equals(new String(card, at + KH, 16, StandardCharsets.US_ASCII).replace("\0", ""))) {
            throw new IllegalArgumentException("卡号不符：" + kh);
        }
        putInt(card, at + QL, 4, hundredths(req.get("ql")));
        putInt(card, at + CS, 2, Integer.parseInt(req.get("cs").toString()));
        putInt(card, at + LJGQL, 4, hundredths(req.get("ljgql")));
        String kmm = req.get("kmm").toString();
        return new JSONObject().put("Err", JSONObject.NULL).put("Exception", JSONObject.NULL)
                .put("CscKmm", password(type, data, kmm)).put("WscKmm", issue && isPassword(type, kmm) ? kmm : "nn").put("Kmm", kmm)
                .put("Kdata", hexOf(card)).toString();
    }

    private static int hundredths(Object value) {
        return new BigDecimal(value.toString()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }

    private static int getInt(byte[] b, int at, int len) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            v = (v << 8) | (b[at + i] & 0xFF);
        }
        return v;
    }

    private static void putInt(byte[] b, int at, int len, int v) {
        for (int i = len - 1; i >= 0; i--, v >>>= 8) {
            b[at + i] = (byte) v;
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hexOf(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
