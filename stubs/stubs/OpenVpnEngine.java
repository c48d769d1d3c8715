/*
 * start runs one attempt on its own thread, reporting each state to the callback and calling
 * openTun with the pushed address. stop may come from any thread and mutes later reports, but the
 * finally block always sends NOPROCESS last.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * STAND-IN for the OpenVPN engine (the native program that a phone runs). It reads the remote
 * from the config, reaches it over TCP whatever the proto line says, sends the username and
 * password, and reports the VPN server's answer: AUTH_FAILED, or the tunnel's address, for which
 * the caller opens the tun. NONETWORK where the remote can't be reached; NOPROCESS when it ends
 * by itself. It carries no traffic.
 */
public class OpenVpnEngine implements Runnable {

    public interface Callback {
        void onState(OpenVpnEngine engine, String state, String message);

        boolean openTun(OpenVpnEngine engine, String address, int prefixLength);
    }

    private final File mConfig;
    private final String mUsername;
    private final String mPassword;
    private final Callback mCallback;
    private volatile boolean mStopped;
    private volatile Socket mSocket;

    public OpenVpnEngine(File config, String username, String password, Callback callback) {
        mConfig = config;
        mUsername = username;
        mPassword = password;
        mCallback = callback;
    }

    public void start() {
        new Thread(this, "OpenVpnEngine").start();
    }

    public void stop() {
        mStopped = true;
        try {
            if (mSocket != null) mSocket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        try {
            String host = null;
            int port = 0;
            for (String line : Files.readAllLines(mConfig.toPath(), StandardCharsets.UTF_8)) {
                String[] words = line.trim().split("\\s+");
                // Where several remote lines appear, the last one wins here, whereas OpenVPN tries
                // them in the order listed.
                if (words[0].equals("remote") && words.length == 3) {
                    host = words[1];
                    port = Integer.parseInt(words[2]);
                }
            }
            report("RESOLVE", host);
            mSocket = new Socket();
            if (mStopped) return;
            try {
                report("TCP_CONNECT", host + ":" + port);
                mSocket.connect(new InetSocketAddress(host, port), 5000);
            } catch (IOException | IllegalArgumentException e) {
                report("NONETWORK", e.getMessage());
                return;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(mSocket.getOutputStream(), true);
            report("AUTH", mUsername);
            out.println("AUTH " + mUsername + " " + mPassword);
            String reply = in.readLine();
            if (reply == null || !reply.startsWith("PUSH_REPLY ")) {
                report("AUTH_FAILED", reply);
                return;
            }
            report("GET_CONFIG", reply);
            String[] pushed = reply.split(" ");
            report("ASSIGN_IP", pushed[1]);
            if (mStopped || !mCallback.openTun(this, pushed[1], Integer.parseInt(pushed[2]))) return;
            while (in.readLine() != null) {
                // the tunnel stays up until either side closes it
            }
        } catch (IOException | RuntimeException e) {
            report("EXITING", e.getMessage());
        } finally {
            stop();
            mCallback.onState(this, "NOPROCESS", "");
        }
    }

    private void report(String state, String message) {
        if (!mStopped) mCallback.onState(this, state, message);
    }
}
