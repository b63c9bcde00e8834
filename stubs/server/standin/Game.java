package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in game server (see GameServer).
 * A game the stand-in server serves: its identity and the sections of the SDK it switches on.
 */
public class Game {
    /** The key of the game the example and the tests play. */
    public static final String DEMO_KEY = "demo-game-key";
    /** The key of a game with the exclusive (dujia) section on: activities, gifts, CD-key activation. */
    public static final String DUJIA_KEY = "dujia-game-key";

    public final String key;
    public final String name;
    public final String clientId;
    public final int boxId;
    /** The config sections whose plugin switch is on. */
    public final Set<String> switchedOn = new LinkedHashSet<>();
    /** The game box pages of the game (circle, raiders, gift) that the quit dialog lists. */
    public final Set<String> boxPages = new LinkedHashSet<>();
    /** On while the game is under maintenance: init shows the notice first. */
    public volatile boolean maintaining;
    /** Seconds of play before the comment prompt shows. */
    public volatile int commentCycle = 600;
    /** The activities and gifts of the dujia section, id -> type (0: in the game box, 1: a web page). */
    public final Map<String, Integer> activities = new LinkedHashMap<>();
    public final Map<String, Integer> gifts = new LinkedHashMap<>();
    /** On: init asks for a CD key (dujia activation), and the server refuses every key. */
    public volatile boolean activation;

    Game(String key, String name, String clientId, int boxId) {
        this.key = key;
        this.name = name;
        this.clientId = clientId;
        this.boxId = boxId;
        switchedOn.add("statistics");
        switchedOn.add("login");
        switchedOn.add("pay");
        boxPages.add("circle");
        boxPages.add("raiders");
        boxPages.add("gift");
    }
}
