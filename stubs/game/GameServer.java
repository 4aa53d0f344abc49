// Stand-in for the game server's real main class, which is not part of this project: it prints
// the arguments it was handed, each in brackets so an empty one shows, then its class path.
package game;

public final class GameServer {

    public static void main(final String[] args) {
        for (final String arg : args) {
            System.out.println("[" + arg + "]");
        }
        System.out.println(System.getProperty("java.class.path"));
    }
}
