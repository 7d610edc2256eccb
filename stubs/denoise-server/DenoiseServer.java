// Stand-in for the denoising server that the app uploads photos to (the real one can't be had here).
// Start: java stubs/denoise-server/DenoiseServer.java [port] (8080 by default).
package denoiseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class DenoiseServer {
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:.*[;\\s]name=\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService httpPool = Executors.newFixedThreadPool(4);
    private final ExecutorService jobPool = Executors.newFixedThreadPool(2);
    private final Map<String, CompletableFuture<byte[]>> jobs = new ConcurrentHashMap<>();

    private DenoiseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(httpPool);
    }

    public static DenoiseServer start(int port) throws IOException {
        DenoiseServer s = new DenoiseServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        httpPool.shutdownNow();
        jobPool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        DenoiseServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Denoise server listening on http://localhost:" + s.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && path.equals("/denoise")) {
                denoise(ex);
            } else if (post && path.equals("/request_res")) {
                result(ex);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        }
    }

    private void denoise(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestBody().readAllBytes());
        BufferedImage image = decode(parts.get("file"));
        Float strength = image == null ? null : strength(parts, image);
        if (strength == null) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        int radius = Math.max(1, Math.round(strength - 0.5f));
        String id = UUID.randomUUID().toString();
        jobs.put(id, CompletableFuture.supplyAsync(() -> toPng(medianFilter(image, radius)), jobPool));
        ex.getResponseHeaders().set("name", id);
        ex.getResponseHeaders().set("noise", Float.toString(strength));
        ex.sendResponseHeaders(200, -1);
    }

    private void result(HttpExchange ex) throws IOException {
        String id = ex.getRequestHeaders().getFirst("name");
        CompletableFuture<byte[]> job = id == null ? null : jobs.get(id);
        if (job == null) {
            ex.sendResponseHeaders(404, -1);
        } else if (job.isCompletedExceptionally()) {
            ex.sendResponseHeaders(500, -1);
        } else if (!job.isDone()) {
            ex.getResponseHeaders().set("ready", "False");
            ex.sendResponseHeaders(200, -1);
        } else {
            byte[] png = job.join();
            ex.getResponseHeaders().set("ready", "True");
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
        }
    }

    private static BufferedImage decode(byte[] data) {
        try {
            return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Estimated from the image when first=true, else the client's denoiseStrength; null if missing or bad. */
    private static Float strength(Map<String, byte[]> parts, BufferedImage image) {
        byte[] first = parts.get("first");
        if (first != null && new String(first, StandardCharsets.UTF_8).trim().equalsIgnoreCase("true")) {
            return (float) (1 + 0.55 * noiseStep(image));
        }
        try {
            return Float.parseFloat(new String(parts.get("denoiseStrength"), StandardCharsets.UTF_8).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** Splits a multipart/form-data body into part name -> raw content bytes. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            return parts;
        }
        byte[] delim = ("\r\n--" + m.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = {'\r', '\n', '\r', '\n'};
        // the first delimiter has no CRLF before it; each is followed by "--" (end) or CRLF + part headers
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0 && pos + delim.length < body.length && body[pos + delim.length - 2] != '-') {
            int headStart = pos + delim.length;
            int headStop = indexOf(body, headerEnd, headStart);
            int next = headStop < 0 ? -1 : indexOf(body, delim, headStop + 4);
            if (next < 0) {
                break;
            }
            Matcher name = PART_NAME.matcher(new String(body, headStart, headStop - headStart,
                    StandardCharsets.ISO_8859_1));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headStop + 4, next));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Noise step 0..9: mean |luminance - median of its 3x3 neighbourhood|, 2 levels per step. */
    static int noiseStep(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] lum = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < lum.length; i++) {
            lum[i] = (299 * (lum[i] >> 16 & 255) + 587 * (lum[i] >> 8 & 255) + 114 * (lum[i] & 255)) / 1000;
        }
        long sum = 0;
        int[] window = new int[9];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                for (int i = 0; i < 9; i++) {
                    window[i] = lum[(y + i / 3 - 1) * w + x + i % 3 - 1];
                }
                Arrays.sort(window);
                sum += Math.abs(lum[y * w + x] - window[4]);
            }
        }
        double noise = w < 3 || h < 3 ? 0 : (double) sum / ((w - 2) * (h - 2));
        return (int) Math.min(9, Math.round(noise / 2));
    }

    /** Per-channel median over a (2r+1)x(2r+1) window with clamped edges, using a sliding histogram. */
    static BufferedImage medianFilter(BufferedImage img, int r) {
        int w = img.getWidth(), h = img.getHeight();
        int[] src = img.getRGB(0, 0, w, h, null, 0, w);
        int[] dst = new int[w * h];
        int half = (2 * r + 1) * (2 * r + 1) / 2;
        int[] hist = new int[256];
        for (int shift = 0; shift <= 16; shift += 8) {
            for (int y = 0; y < h; y++) {
                Arrays.fill(hist, 0);
                for (int x = -r; x <= r; x++) {
                    addColumn(hist, src, w, h, x, y, r, shift, 1);
                }
                for (int x = 0; x < w; x++) {
                    int v = 0;
                    int seen = hist[0];
                    while (seen <= half) {
                        seen += hist[++v];
                    }
                    dst[y * w + x] |= v << shift;
                    addColumn(hist, src, w, h, x - r, y, r, shift, -1);
                    addColumn(hist, src, w, h, x + r + 1, y, r, shift, 1);
                }
            }
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, dst, 0, w);
        return out;
    }

    private static void addColumn(int[] hist, int[] src, int w, int h, int x, int y, int r, int shift, int d) {
        int cx = Math.min(w - 1, Math.max(0, x));
        for (int dy = -r; dy <= r; dy++) {
            hist[src[Math.min(h - 1, Math.max(0, y + dy)) * w + cx] >> shift & 255] += d;
        }
    }

    private static byte[] toPng(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
