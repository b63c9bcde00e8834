package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in game server (see GameServer).
 * The feature screens: the actions behind enter keys and the label index, the share panel, the
 * comment prompt, the abnormal-login check and the complaint pages.
 */
class FeatureEndpoints {
    /** The comment prompt: visits a day and declines in all. */
    static final int COMMENT_TIMES = 2;
    static final int COMMENT_TOTAL_TIMES = 3;
    /** Seconds between two abnormal-login checks. */
    static final int ABNORMAL_CHECK_SECONDS = 30;

    static void register(final GameServer server) {
        final State state = server.state;
        // An enter key names the action type it routes to (see ActionRouter).
        server.register("/openapiv2/enter-index.html", request -> {
            Game game = game(server, request);
            String key = request.param("key");
            if (game == null || key.isEmpty()) {
                return GameServer.error(404, "入口不存在");
            }
            JSONObject result = new JSONObject().put("key", key)
                    .put("action_type", key).put("action_args", actionArgs(server, game, key));
            if (key.equals("app") || key.equals("box")) {
                result.put("fallback_type", "inner_link").put("fallback_args", actionArgs(server, game, "inner_link"));
            }
            return GameServer.ok(result);
        });
        server.register("/openapiv2/label-index.html", request -> {
            Game game = game(server, request);
            if (!"sdk_enter_default".equals(request.param("key")) || game == null) {
                return null;
            }
            return GameServer.ok(new JSONObject().put("fallback_args", actionArgs(server, game, "download")));
        });
        server.register("/openapiv2/share.html", request -> {
            Game game = game(server, request);
            return game == null ? GameServer.error(404, "游戏不存在") : GameServer.ok(share(server, game));
        });
        server.register("/share/picture.png", request -> picture());
        server.register("/openapiv2/comment-check.html", request -> {
            boolean commented = state.commented.contains(request.device().optString("UID"));
            return new JSONObject().put("code", 200).put("result", commented)
                    .put("message", commented ? "您已经评价过了，感谢支持" : "尚未评价");
        });
        server.register("/openapiv2/comment.html", request -> {
            Game game = game(server, request);
            if (game == null) {
                return GameServer.error(404, "游戏不存在");
            }
            // Type 1 is asked for by the user, type 2 by the timer.
            return GameServer.ok(new JSONObject()
                    .put("1".equals(request.param("type")) ? "manual" : "auto", comment(game))
                    .put("comment", new JSONObject().put("not_comment", "还没有看到您的评价哦")
                            .put("comment_success", "感谢您的评价")));
        });
        server.register("/openapiv2/oauth-abnormalCheck.html", request -> {
            if (!state.kicked.contains(request.param("state"))) {
                return GameServer.ok(new JSONObject());
            }
            return new JSONObject().put("code", 105).put("message", "abnormal")
                    .put("result", new JSONObject().put("content", "您的账号已在其他设备登录")
                            .put("btn_ok", "重新登录").put("time", 5));
        });
        server.register("/openapiv2/complaint-gameUrl.html", request -> {
            switch (request.param("key")) {
                case "complaintAdd":
                    return GameServer.ok(new JSONObject().put("title", "投诉反馈")
                            .put("url", server.baseUrl() + "/complaint/add.html"));
                case "complaintList":
                    return GameServer.ok(new JSONObject().put("title", "消息中心")
                            .put("url", server.baseUrl() + "/complaint/list.html"));
                default:
                    return GameServer.error(404, "页面不存在");
            }
        });
    }

    /**
     * The config's sections of these features: the game box pages, the abnormal-login check and
     * the maintenance notice.
     */
    static void config(GameServer server, Game game, JSONObject plugins, JSONObject config) throws JSONException {
        JSONObject gamebox = config.getJSONObject("gamebox");
        gamebox.getJSONObject("basic").put("forums_id", game.boxId).put("circle_id", game.boxId)
                .put("apk_download_url", server.baseUrl() + "/download/gamebox.apk");
        String[][] pages = {{"circle", "FORUMS_DETAILS", "/bbs/"}, {"raiders", "GAME_DETAILS", "/raiders/"}, {"gift", "ROUTER", "/gift/"}};
        for (String[] page : pages) {
            if (game.boxPages.contains(page[0])) {
                gamebox.put(page[0], new JSONObject().put("action", "com.m4399.gamecenter.action." + page[1])
                        .put("wap", server.baseUrl() + page[2] + game.boxId + ".html"));
            }
        }
        config.put("protect", new JSONObject().put("captcha_switch", 2).put("every_time", ABNORMAL_CHECK_SECONDS));
        if (game.maintaining) {
            plugins.put("maintain", new JSONObject().put("switch", 1));
            config.put("maintain", new JSONObject().put("state", 1).put("title", game.name + "维护公告")
                    .put("url", server.baseUrl() + "/maintain/" + game.boxId + ".html").put("cancelable", 1));
        }
    }

    private static Game game(GameServer server, GameServer.Request request) {
        return server.state.games.get(request.device().optString("GAME_KEY"));
    }

    private static JSONObject actionArgs(GameServer server, Game game, String type) throws JSONException {
        switch (type) {
            case "inner_link":
                return new JSONObject().put("title", game.name + "活动")
                        .put("url", server.baseUrl() + "/activity/" + game.boxId + ".html")
                        .put("orientation", "landscape");
            case "app":
            case "box":
                return new JSONObject().put("action", "com.m4399.gamecenter.action.GAME_DETAILS")
                        .put("package", "com.m4399.gamecenter")
                        .put("extra", new JSONObject().put("game_id", game.boxId))
                        .put("min_box_version", "6.0.0");
            case "download":
                return new JSONObject().put("url", server.baseUrl() + "/download/" + game.key + ".apk")
                        .put("title", "下载" + game.name).put("prompt", "下载《" + game.name + "》的最新安装包？")
                        .put("negative_text", "取消").put("positive_text", "下载");
            case "outer_link":
                return new JSONObject().put("url", server.baseUrl() + "/news/" + game.boxId + ".html");
            case "toast":
                return new JSONObject().put("prompt", "欢迎来到" + game.name);
            case "popup":
                return new JSONObject().put("title", game.name).put("prompt", "<b>新版本活动</b>已开启")
                        .put("negative_text", "取消").put("positive_text", "知道了");
            default:
                return new JSONObject();
        }
    }

    private static JSONObject share(GameServer server, Game game) throws JSONException {
        return new JSONObject()
                .put("detail", new JSONObject()
                        .put("4399", new JSONObject().put("feed", item("动态", "feed")).put("group", item("群组", "group")))
                        .put("other", new JSONObject().put("make", item("生成图片", "make")).put("qq", item("QQ", "qq"))
                                .put("wxhy", item("微信好友", "wxhy"))))
                .put("pic", new JSONObject()
                        .put("4399", new JSONObject().put("feed", item("动态", "feed")))
                        .put("other", new JSONObject().put("save", item("保存图片", "save")).put("qq", item("QQ", "qq")))
                        .put("url", server.baseUrl() + "/share/picture.png"))
                .put("share", new JSONObject().put("title", "分享《" + game.name + "》给好友")
                        .put("not_gamebox", "请先安装游戏盒").put("not_qq", "请先安装QQ").put("not_qq_space", "请先安装QQ空间")
                        .put("not_weixin", "请先安装微信").put("save_success", "图片已保存到相册")
                        .put("save_fail", "图片保存失败").put("share_success", "分享成功"))
                .put("config", new JSONObject().put("game_id", game.boxId).put("title", game.name).toString());
    }

    private static JSONObject item(String name, String func) throws JSONException {
        return new JSONObject().put("name", name).put("func", func);
    }

    private static JSONObject comment(Game game) throws JSONException {
        JSONArray buttons = new JSONArray()
                .put(item("去游戏盒评价", "comment"))
                .put(item("不再提醒", "never"))
                .put(item("再玩一会", "later"));
        return new JSONObject().put("times", COMMENT_TIMES).put("total_times", COMMENT_TOTAL_TIMES)
                .put("cycle", game.commentCycle).put("content", "喜欢《" + game.name + "》吗？给我们一个评价吧")
                .put("btn_x", new JSONObject()).put("buttons", buttons);
    }

    /** The share picture: a small PNG of one colour. */
    private static byte[] picture() {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
