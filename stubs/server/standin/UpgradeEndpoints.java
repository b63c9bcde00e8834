package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in game server (see GameServer).
 * The game's upgrade: its newest published version when that is newer than the version code the
 * request names, with the APK and, when the md5 the request names is that of an older published
 * APK, an xdelta3 patch from it (made by Debian's xdelta3). Both are served from here.
 */
public class UpgradeEndpoints {
    /** Code of the answer "no newer version". */
    public static final int NO_UPGRADE = 10501;

    /** One published version of a game. Tests may change it, e.g. corrupt the APK it serves. */
    public static class Release {
        public final int versionCode;
        public final String versionName;
        public byte[] apk;
        public long dateline = System.currentTimeMillis() / 1000;
        public String log;
        public boolean compel;
        public String altUrl = "";
        public boolean gameBoxOnly;
        public boolean gameBoxShow;
        /** Patches to this version, by the md5 of the APK they apply to. */
        public final Map<String, byte[]> patches = new ConcurrentHashMap<>();

        Release(int versionCode, String versionName, byte[] apk, String log) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apk = apk;
            this.log = log;
        }
    }

    static void register(final GameServer server) {
        publish(server, Game.DEMO_KEY, 1, "1.0.0", "首个版本");
        publish(server, Game.DEMO_KEY, 2, "1.1.0", "1. 新增活动玩法\r\n2. 修复已知问题");

        // The upgrade's statistics events (DujiaStats), recorded by their mark.
        server.register("/c.jpg", new GameServer.Endpoint() {
            @Override
            public Object handle(GameServer.Request request) {
                server.state.events.add(request.param("mark"));
                return GameServer.ok(new JSONObject());
            }
        });
        server.register("/openapiv2/upgrade.html", new GameServer.Endpoint() {
            @Override
            public Object handle(GameServer.Request request) throws JSONException {
                String key = request.device().optString("GAME_KEY");
                if (!server.state.games.containsKey(key)) {
                    return GameServer.error(404, "游戏不存在");
                }
                Release latest = latest(server, key);
                int installed = Integer.parseInt(request.param("versioncode").isEmpty() ? "0" : request.param("versioncode"));
                if (latest == null || latest.versionCode <= installed) {
                    return GameServer.error(NO_UPGRADE, "当前已是最新版本");
                }
                return GameServer.ok(answer(server, key, latest, request));
            }
        });
    }

    /** Publishes a new version of a game: an APK made here, served at once. */
    public static Release publish(final GameServer server, String key, int versionCode, String versionName, String log) {
        Release release = new Release(versionCode, versionName, makeApk(key, versionCode), log);
        List<Release> list = server.state.releases.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            server.state.releases.put(key, list);
        }
        list.add(release);
        final Release served = release;
        server.register(apkPath(key, versionCode), new GameServer.Endpoint() {
            @Override
            public Object handle(GameServer.Request request) {
                return served.apk;
            }
        });
        return release;
    }

    public static Release latest(GameServer server, String key) {
        Release latest = null;
        List<Release> list = server.state.releases.get(key);
        for (Release release : list == null ? new ArrayList<Release>() : list) {
            if (latest == null || release.versionCode > latest.versionCode) {
                latest = release;
            }
        }
        return latest;
    }

    private static JSONObject answer(GameServer server, String key, Release latest, GameServer.Request request) throws JSONException {
        JSONObject result = new JSONObject()
                .put("id", key + "-" + latest.versionCode)
                .put("version", latest.versionName)
                .put("versioncode", latest.versionCode)
                .put("dateline", latest.dateline)
                .put("is_compel", latest.compel ? "1" : "0")
                .put("applog", latest.log)
                .put("packag", request.device().optString("PACKAGE"))
                .put("md5_file", md5(latest.apk))
                .put("size", megabytes(latest.apk.length))
                .put("size_byte", latest.apk.length)
                .put("downurl", server.baseUrl() + apkPath(key, latest.versionCode))
                .put("config", new JSONObject()
                        .put("alt_url", latest.altUrl)
                        .put("game_box_only", latest.gameBoxOnly ? 1 : 0)
                        .put("game_box_show", latest.gameBoxShow ? 1 : 0));

        // A patch only from an older published APK that is byte for byte the installed one.
        String installedMd5 = request.param("md5");
        for (Release from : server.state.releases.get(key)) {
            if (from != latest && from.versionCode < latest.versionCode && md5(from.apk).equals(installedMd5)) {
                byte[] patch = patch(server, key, from, latest);
                result.put("patch", server.baseUrl() + patchPath(key, from.versionCode, latest.versionCode))
                        .put("patchSize", megabytes(patch.length))
                        .put("patchSizeByte", patch.length)
                        .put("patchMd5", md5(patch));
                break;
            }
        }
        return result;
    }

    private static byte[] patch(GameServer server, String key, Release from, final Release to) {
        final String fromMd5 = md5(from.apk);
        byte[] patch = to.patches.get(fromMd5);
        if (patch == null) {
            patch = xdelta3(from.apk, to.apk);
            to.patches.put(fromMd5, patch);
            server.register(patchPath(key, from.versionCode, to.versionCode), new GameServer.Endpoint() {
                @Override
                public Object handle(GameServer.Request request) {
                    return to.patches.get(fromMd5);
                }
            });
        }
        return patch;
    }

    private static String apkPath(String key, int versionCode) {
        return "/upgrade/" + key + "/" + versionCode + ".apk";
    }

    private static String patchPath(String key, int fromCode, int toCode) {
        return "/upgrade/" + key + "/" + fromCode + "-" + toCode + ".patch";
    }

    /** A small zip standing in for the game's APK: a shared data file and a few lines per version. */
    private static byte[] makeApk(String key, int versionCode) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                byte[] data = new byte[256 * 1024];
                new Random(key.hashCode()).nextBytes(data);
                zip.putNextEntry(new ZipEntry("assets/game.dat"));
                zip.write(data);
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write((key + " " + versionCode + "\n").getBytes("UTF-8"));
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] xdelta3(byte[] from, byte[] to) {
        try {
            File dir = Files.createTempDirectory("standin-upgrade").toFile();
            File source = new File(dir, "from.apk");
            File target = new File(dir, "to.apk");
            File patch = new File(dir, "patch.xd3");
            Files.write(source.toPath(), from);
            Files.write(target.toPath(), to);
            Process process = new ProcessBuilder("xdelta3", "-e", "-f", "-s", source.getPath(), target.getPath(), patch.getPath())
                    .redirectErrorStream(true).start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("xdelta3 failed: " + process.exitValue());
            }
            return Files.readAllBytes(patch.toPath());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String megabytes(long bytes) {
        return String.format(Locale.US, "%.1fM", bytes / (1024f * 1024f));
    }
}
