/*
 * Stand-in for the cloud message relay that the client connects to, which can't be had here. It
 * speaks the client's line protocol over TLS and does the routing work: it registers users by
 * their key pairs, hands out the project number and forwards messages between registered users,
 * keeping a message for a user who isn't connected until that user registers.
 *
 * Run by itself:
 *   java stubs/relay/RelayServer.java port=443 keystore=stubs/relay/relay.p12 keys=DEV:API project=123
 * Settings: port, keystore (PKCS12), storepass (default changeit), keys (dev_key:api_key pairs
 * joined by commas) and project (the number handed out; none by default).
 */
package relay;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RelayServer implements AutoCloseable {
    private final ServerSocket server;
    private final Set<String> keyPairs = new HashSet<String>();
    private final String project;
    /** Registered connections by api_key and app_user_id. */
    private final Map<String, Client> users = new HashMap<String, Client>();
    /** Messages kept for users who aren't connected, by api_key and app_user_id. */
    private final Map<String, List<List<String>>> kept = new HashMap<String, List<List<String>>>();
    private final Set<Client> clients = new HashSet<Client>();
    /** The local address of every connection accepted, in order: the host name the client used. */
    public final List<String> accepted = new ArrayList<String>();
    /** Every command line (with its tag) that the relay received, in order. */
    public final List<String> received = new ArrayList<String>();

    public static void main(String[] args) throws Exception {
        RelayServer relay = start(args);
        System.out.println("Relay listening on port " + relay.server.getLocalPort());
        Thread.currentThread().join();
    }

    /** Starts a relay from name=value settings and serves it on a thread of its own. */
    public static RelayServer start(String... args) throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("port", "443");
        settings.put("keystore", "stubs/relay/relay.p12");
        settings.put("storepass", "changeit");
        settings.put("keys", "");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            settings.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        char[] pass = settings.get("storepass").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(settings.get("keystore"))) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(Integer.parseInt(settings.get("port"))));
        return new RelayServer(server, settings.get("keys"), settings.get("project"));
    }

    private RelayServer(ServerSocket server, String keys, String project) {
        this.server = server;
        this.project = project;
        for (String pair : keys.split(",")) {
            if (pair.length() > 0) {
                keyPairs.add(pair);
            }
        }
        Thread acceptor = new Thread(this::acceptLoop, "relay-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Client client = new Client(server.accept());
                Thread t = new Thread(client::serve, "relay-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed, or a failed handshake: go on while the server is open
            }
        }
    }

    /** Closes the listening socket and every client connection. */
    @Override
    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Client c : clients) {
                c.socket.close();
            }
        }
    }

    /** The app_user_ids registered under an api_key right now. */
    public synchronized Set<String> registeredUsers(String apiKey) {
        Set<String> result = new HashSet<String>();
        for (Map.Entry<String, Client> e : users.entrySet()) {
            if (e.getValue().apiKey.equals(apiKey)) {
                result.add(e.getValue().userId);
            }
        }
        return result;
    }

    /** Takes the value of a `name: "value"` line from an encoded block, or null. */
    static String field(List<String> lines, String name) {
        for (String line : lines) {
            if (line.startsWith(name + ": ")) {
                return unquote(line.substring(name.length() + 2));
            }
        }
        return null;
    }

    static String unquote(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.indexOf('"') + 1; i < s.length() && s.charAt(i) != '"'; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = (c == 'n') ? '\n' : (c == 'r') ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private final class Client {
        final Socket socket;
        final OutputStream out;
        String apiKey;
        String userId;
        int nextTag = 1;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
            synchronized (RelayServer.this) {
                accepted.add(socket.getLocalAddress().getHostAddress());
                clients.add(this);
            }
        }

        synchronized void write(String text) throws IOException {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Sends the relay's own tagged command with a block of argument lines. */
        void command(String command, List<String> lines) throws IOException {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("0x%08d %s \\\n", nextTag++, command));
            for (String line : lines) {
                sb.append(line).append('\n');
            }
            write(sb.append(".\n").toString());
        }

        void serve() {
            try {
                write("200 Ready\n");
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().length() == 0) {
                        continue;
                    }
                    List<String> block = new ArrayList<String>();
                    if (line.endsWith("\\")) {
                        line = line.substring(0, line.length() - 1);
                        for (String arg; (arg = in.readLine()) != null && !arg.equals(".");) {
                            block.add(arg);
                        }
                    }
                    handle(line.trim().split("\\s+", 3), block);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (RelayServer.this) {
                    clients.remove(this);
                    if (userId != null && users.get(apiKey + "/" + userId) == this) {
                        users.remove(apiKey + "/" + userId);
                    }
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        private void handle(String[] words, List<String> block) throws IOException {
            String tag = words[0].startsWith("0x") ? words[0] + " " : "";
            int at = tag.length() == 0 ? 0 : 1;
            if (words.length <= at) {
                return;
            }
            String command = words[at].toLowerCase();
            if (command.matches("[1-9][0-9][0-9]")) {
                return; // the client's reply to one of the relay's own commands
            }
            synchronized (RelayServer.this) {
                received.add(String.join(" ", words));
            }
            String arg = words.length > at + 1 ? words[words.length - 1] : "";
            if (command.equals("nop")) {
                write(tag + "200 Ok " + arg + "\n");
            } else if (command.equals("galritix_register")) {
                register(tag, block);
            } else if (command.equals("galritix_get_project_id")) {
                if (project == null) {
                    write(tag + "200 Ok\n");
                } else {
                    write(tag + "200 Ok \\\ngo_llist.0.key: \"ANDROID_PROJECT_ID\"\ngo_llist.0.value: \""
                            + project + "\"\n.\n");
                }
            } else if (command.equals("galritix_send_msg")) {
                send(tag, block);
            } else {
                write(tag + "400 Unknown\n");
            }
        }

        private void register(String tag, List<String> block) throws IOException {
            String dev = field(block, "dev_key");
            String api = field(block, "api_key");
            String user = field(block, "app_user_id");
            if (dev == null || api == null || user == null || !keyPairs.contains(dev + ":" + api)) {
                write(tag + "401 BadKey\n");
                return;
            }
            List<List<String>> waiting;
            synchronized (RelayServer.this) {
                apiKey = api;
                userId = user;
                users.put(api + "/" + user, this);
                waiting = kept.remove(api + "/" + user);
            }
            write(tag + "200 Ok\n");
            if (waiting != null) {
                for (List<String> message : waiting) {
                    command("galritix_send_msg", message);
                }
            }
        }

        private void send(String tag, List<String> block) throws IOException {
            String to = field(block, "da_app_user_id");
            if (userId == null || to == null) {
                write(tag + "403 NotRegistered\n");
                return;
            }
            Client target;
            synchronized (RelayServer.this) {
                target = users.get(apiKey + "/" + to);
                if (target == null) {
                    kept.computeIfAbsent(apiKey + "/" + to, k -> new ArrayList<List<String>>()).add(block);
                }
            }
            write(tag + "200 Ok\n");
            if (target != null) {
                target.command("galritix_send_msg", block);
            }
        }
    }
}
