/*
 * Stand-in for the maker's ranking server, which can't be had: a plain HTTP server for the game's
 * online entry, keeping its registrations and scores in memory. Run: java stubs/RankingServer.java PORT
 *
 * Every request is a POST to /pg/miext of: request type (u8), device id (u8-length string), body.
 * Every answer is a response code (u8) followed by that code's body.
 *  type 3, connect:  0 for a device it doesn't know; 4 + its name for a known one.
 *  type 2, register: body is the name; 0 when stored for the device, 2 when another device has
 *                    it, 5 when it is not 3 to 14 characters.
 *  type 0, scores:   u8 request (1 sends the score, 3 only asks), header (u8-length user, three
 *                    s64 play tallies), u8, u8-length currency, u8-length version, s32 score, u8.
 *                    1 for a user it doesn't know; else 0, u8 count, s32 the user's position, and
 *                    per row s32 position, u8-length name, 3-byte code, s64 points, s32 0.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
    private static final Map<String, String> nameOfDevice = new HashMap<>();
    private static final Map<String, Long> points = new HashMap<>();
    private static final Map<String, String> code = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/pg/miext", exchange -> {
            byte[] answer;
            try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
                answer = answer(in);
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("ranking server on port " + args[0]);
    }

    static String readString(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readUnsignedByte()), StandardCharsets.UTF_8);
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    static synchronized byte[] answer(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int type = in.readUnsignedByte();
        String device = readString(in);
        if (type == 3) {
            String name = nameOfDevice.get(device);
            out.writeByte(name == null ? 0 : 4);
            if (name != null) {
                writeString(out, name);
            }
        } else if (type == 2) {
            String name = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().toUpperCase();
            if (name.length() < 3 || name.length() > 14) {
                out.writeByte(5);
            } else if (nameOfDevice.containsValue(name) && !name.equals(nameOfDevice.get(device))) {
                out.writeByte(2);
            } else {
                nameOfDevice.put(device, name);
                points.putIfAbsent(name, 0L);
                out.writeByte(0);
            }
        } else if (type == 0) {
            int request = in.readUnsignedByte();
            String user = readString(in);
            in.readLong();
            in.readLong();
            in.readLong();
            in.readUnsignedByte();
            String currency = readString(in);
            readString(in);
            int score = in.readInt();
            if (!points.containsKey(user)) {
                out.writeByte(1);
            } else {
                if (request == 1) {
                    points.put(user, Math.max(points.get(user), score));
                    code.put(user, (currency + "   ").substring(0, 3));
                }
                List<String> ranking = new ArrayList<>(points.keySet());
                ranking.sort((a, b) -> points.get(a).equals(points.get(b)) ? a.compareTo(b) : Long.compare(points.get(b), points.get(a)));
                List<String> shown = ranking.subList(0, Math.min(10, ranking.size()));
                out.writeByte(0);
                out.writeByte(shown.size());
                out.writeInt(ranking.indexOf(user) + 1);
                for (String name : shown) {
                    out.writeInt(ranking.indexOf(name) + 1);
                    writeString(out, name);
                    out.write(code.getOrDefault(name, "---").getBytes(StandardCharsets.UTF_8), 0, 3);
                    out.writeLong(points.get(name));
                    out.writeInt(0);
                }
            }
        } else {
            out.writeByte(1);
        }
        return bytes.toByteArray();
    }
}
