/*
 * Stand-in for the pan-tilt measuring head (云台) on the LAN. On a loopback address of its own it
 * listens on TCP 9876 for the YF line protocol that CloudDeviceManager writes and reads, and its
 * camera serves a snapshot at http://<ip>:8080/?action=snapshot behind Basic auth. The protocol
 * (each command "YF<command>\n", each answer one line):
 *   YF!         sync                          -> "!" (ready)
 *   YF@         calibrate                     -> "A<tilt>" every 20 ms until YF*
 *   YF*         enough angle samples          -> "*" (while sampling)
 *   YF<x>,<y>   turn x steps (160000 a turn) and tilt by -y -> "AT#" once there
 *   YF_         reset                         -> back to heading 0, then "ReadyforCmd!"
 * Its tilt starts where it is told; each snapshot is a JPEG whose colour tells the heading.
 */
package com.renlalio.stub.devices;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class PanTiltHead implements Closeable {

    public static final int COMMAND_PORT = 9876;
    public static final int SNAPSHOT_PORT = 8080;
    private static final double STEPS_PER_TURN = 160000;

    private final ServerSocket commandServer;
    private final HttpServer snapshotServer;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    private volatile Socket socket;
    private volatile boolean sampling;
    private double tilt;
    private double heading;

    /** A head on ip (a loopback address) tilted by tilt, its camera open to user and password. */
    public PanTiltHead(String ip, double tilt, final String user, final String password) throws IOException {
        this.tilt = tilt;
        InetAddress address = InetAddress.getByName(ip);
        commandServer = new ServerSocket(COMMAND_PORT, 1, address);
        snapshotServer = HttpServer.create(new InetSocketAddress(address, SNAPSHOT_PORT), 0);
        snapshotServer.createContext("/", this::snapshot).setAuthenticator(new BasicAuthenticator("camera") {
            @Override
            public boolean checkCredentials(String name, String secret) {
                return user.equals(name) && password.equals(secret);
            }
        });
        snapshotServer.start();
        Thread thread = new Thread(this::serve, "pan-tilt head");
        thread.setDaemon(true);
        thread.start();
    }

    /** The lines the app sent, in order. */
    public List<String> received() {
        return received;
    }

    private void serve() {
        while (!commandServer.isClosed()) {
            try (Socket accepted = commandServer.accept()) {
                socket = accepted;
                BufferedReader in = new BufferedReader(new InputStreamReader(accepted.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    received.add(line);
                    if (line.startsWith("YF")) {
                        command(line.substring(2), accepted.getOutputStream());
                    }
                }
            } catch (IOException e) {
                // closed, or the app went away: wait for the next connection
            }
            sampling = false;
        }
    }

    private void command(String command, OutputStream out) throws IOException {
        synchronized (lock) {
            if ("!".equals(command)) {
                send(out, "!");
            } else if ("@".equals(command) && !sampling) {
                sampling = true;
                Thread sampler = new Thread(() -> sample(out), "pan-tilt head sampler");
                sampler.setDaemon(true);
                sampler.start();
            } else if ("*".equals(command) && sampling) {
                sampling = false;
                send(out, "*");
            } else if ("_".equals(command)) {
                heading = 0;
                send(out, "ReadyforCmd!");
            } else if (command.contains(",")) {
                String[] move = command.split(",");
                heading = (heading + Double.parseDouble(move[0])) % STEPS_PER_TURN;
                tilt -= Double.parseDouble(move[1]);
                send(out, "AT#");
            }
        }
    }

    private void sample(OutputStream out) {
        try {
            while (true) {
                synchronized (lock) {
                    if (!sampling) {
                        return;
                    }
                    send(out, "A" + tilt);
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            sampling = false;
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void snapshot(HttpExchange exchange) throws IOException {
        if (!"action=snapshot".equals(exchange.getRequestURI().getQuery())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        synchronized (lock) {
            Color colour = Color.getHSBColor((float) (heading / STEPS_PER_TURN), 0.6f, 0.9f);
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    image.setRGB(x, y, colour.getRGB());
                }
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, jpeg.size());
        try (OutputStream body = exchange.getResponseBody()) {
            jpeg.writeTo(body);
        }
    }

    @Override
    public void close() throws IOException {
        commandServer.close();
        Socket current = socket;
        if (current != null) {
            current.close();
        }
        snapshotServer.stop(0);
    }
}
