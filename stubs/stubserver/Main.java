/*
 * Runs the local replacement for the app's backend (LocalServer) on its own:
 *   mvn -q compile && mvn -q exec:java -Dexec.mainClass=stubserver.Main [-Dexec.args="port email password householdName"]
 * The port defaults to 18765, the one R.string.services_host names. With an email, password and
 * household name it also creates that (unpaid) account. Ctrl-C stops it.
 */
package stubserver;

import java.util.concurrent.CountDownLatch;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : LocalServer.DEFAULT_PORT;
        final LocalServer server = LocalServer.start(port);
        if (args.length >= 4) {
            System.out.println("Account " + server.createAccount(args[1], args[2], args[3]) + " for " + args[1]);
        }
        System.out.println("Local server on http://localhost:" + server.port() + "/ (Ctrl-C stops it)");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        new CountDownLatch(1).await();
    }
}
