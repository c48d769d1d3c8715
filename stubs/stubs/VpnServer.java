package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the VPN server, on 127.0.0.1. The account server stand-in issues credentials
 * through it; a client that sends "AUTH username password" gets "PUSH_REPLY address prefix"
 * where these are the newest issued for that account, else "AUTH_FAILED". The connection is
 * then held until the client closes it.
 */
public class VpnServer implements Runnable {
    private final ServerSocket mSocket;
    /** account email to its newest username and password */
    private final Map<String, String[]> mNewest = new HashMap<>();
    private int mNextHost = 2;

    public VpnServer() throws IOException {
        mSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "VpnServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    public synchronized String[] issueCredentials(String email) {
        String[] credentials = {"gom-" + UUID.randomUUID().toString().substring(0, 8), UUID.randomUUID().toString()};
        mNewest.put(email, credentials);
        return credentials;
    }

    private synchronized String authenticate(String username, String password) {
        for (String[] credentials : mNewest.values()) {
            if (credentials[0].equals(username) && credentials[1].equals(password)) {
                return "PUSH_REPLY 10.8.0." + (mNextHost++ % 250 + 2) + " 24";
            }
        }
        return "AUTH_FAILED";
    }

    @Override
    public void run() {
        while (true) {
            try {
                final Socket client = mSocket.accept();
                new Thread(() -> serve(client), "VpnServer-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String[] words = String.valueOf(in.readLine()).split(" ");
            String reply = words.length == 3 && words[0].equals("AUTH") ? authenticate(words[1], words[2]) : "AUTH_FAILED";
            out.println(reply);
            if (reply.startsWith("PUSH_REPLY")) {
                while (in.readLine() != null) {
                    // hold the tunnel until the client leaves
                }
            }
        } catch (IOException ignored) {
        }
    }
}
