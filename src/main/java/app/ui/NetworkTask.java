package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.brain.Mid;

/**
 * One request to the ranking server, run on its own thread. It posts its type, the device id and
 * the body written to output to Mid.serverUrl. The answer's first byte is the response code and
 * the rest its body, read through response or input (the same stream). The connection stays open
 * for GameMath.closeRequest. A request that fails leaves the code at -1.
 */
public final class NetworkTask implements Runnable {
    // Play time, score and plays tallied since the last request, and what the next header sends.
    private static long[] tally = new long[3];
    /**
     * All zeros until the first reset, so an earlier header sends zeros.
     */
    private static long[] sent = new long[3];
    public int type;
    public ByteArrayOutputStream output;
    public HttpConnection connection;
    public int responseCode = -1;
    public ByteArrayInputStream response;
    public DataInputStream input;

    public NetworkTask(int type, ByteArrayOutputStream output) {
        this.type = type;
        this.output = output;
    }

    /**
     * Only adds to the tally; none of it is sent until reset moves it into sent.
     */
    public static void submitScore(long time, int score, int plays, int unused) {
        tally[0] += time;
        tally[1] += score;
        tally[2] += plays;
    }

    /**
     * The tally so far becomes what the next header sends, and a new tally starts.
     */
    public static void reset() {
        // The array itself moves into sent, so later submits change only the fresh tally.
        sent = tally;
        tally = new long[3];
    }

    public static void writeHeader(DataOutputStream out) throws IOException {
        out.write(Mid.encodeString(Mid.storedUser));
        for (int i = 0; i < sent.length; i++) {
            out.writeLong(sent[i]);
        }
    }

    public void run() {
        try {
            connection = (HttpConnection) Connector.open(Mid.serverUrl);
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            // write(int) sends only the low 8 bits of type.
            out.write(type);
            out.write(Mid.encodeString(Mid.zedId));
            out.write(output.toByteArray());
            // The body must be complete before openInputStream, which waits for the answer.
            out.close();
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int n;
            // The whole answer is buffered before any of it is parsed.
            while ((n = in.read()) != -1) {
                body.write(n);
            }
            in.close();
            response = new ByteArrayInputStream(body.toByteArray());
            input = new DataInputStream(response);
            // A signed byte. An empty answer throws EOFException here, so the code stays -1.
            responseCode = input.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
