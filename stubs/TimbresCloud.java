// Stand-in for the cloud service at baseUrl, which can't be had here. `java stubs/TimbresCloud.java
// PORT`, from the repository root, serves POST /timbres on 127.0.0.1:PORT (0: a free one) and prints
// its address. It answers the part "file": 400 when missing or empty, 204 when the WAV is silent,
// else 200 with a TimbreId header (a hash of the audio) and the placeholder video stubs/timbre.mp4.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class TimbresCloud {
    /** The loudest sample that is still silent. */
    static final int SILENCE = 64;

    public static void main(String[] args) throws IOException {
        byte[] video = Files.readAllBytes(Paths.get("stubs/timbre.mp4"));
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/timbres", exchange -> {
            try (exchange) {
                answer(exchange, video);
            }
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void answer(HttpExchange exchange, byte[] video) throws IOException {
        byte[] audio = filePart(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        if (audio == null || audio.length == 0) {
            byte[] text = "No audio in the part 'file'".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, text.length);
            exchange.getResponseBody().write(text);
        } else if (silent(audio)) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.getResponseHeaders().set("TimbreId", String.format("%08x", Arrays.hashCode(audio)));
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
        }
    }

    /** The content of the multipart part named "file", or null when there is none. */
    static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char a byte
        int name = text.indexOf("name=\"file\"");
        if (at < 0 || name < 0) {
            return null;
        }
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--" + contentType.substring(at + 9).split(";")[0], start);
        return start < 4 || end < 0 ? null : text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** True when every 16-bit sample after the 44-byte WAV header is within SILENCE of zero. */
    static boolean silent(byte[] wav) {
        ByteBuffer samples = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 44; i + 1 < wav.length; i += 2) {
            if (Math.abs(samples.getShort(i)) > SILENCE) {
                return false;
            }
        }
        return true;
    }
}
