/*
 * Game-side settings built with chained setters that each return the same object. Until a setter
 * is called the fields keep their defaults: landscape orientation, the ball on the left edge, the
 * flags false, the logo style 0 and no game key.
 */
package cn.m4399.operate;

import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;

/**
 * The game's settings for the SDK, set on {@link OperateCenter} before init.
 */
public class OperateConfig {

    /**
     * The edge the floating ball snaps to when it first shows.
     */
    public enum PopWinPosition {
        POS_LEFT, POS_RIGHT
    }

    private String gameKey;
    private boolean debugEnabled;
    private boolean forCloud;
    private boolean compatNotch;
    /**
     * Landscape by default, so a game that never sets an orientation is treated as landscape.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;
    private int popLogoStyle;

    public String getGameKey() {
        return gameKey;
    }

    public OperateConfig setGameKey(String gameKey) {
        this.gameKey = gameKey;
        return this;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public OperateConfig setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return this;
    }

    /**
     * True when the game runs on a cloud-gaming platform: no login UI, pay through the cloud.
     */
    public boolean isForCloud() {
        return forCloud;
    }

    public OperateConfig setForCloud(boolean forCloud) {
        this.forCloud = forCloud;
        return this;
    }

    public boolean compatNotch() {
        return compatNotch;
    }

    public OperateConfig setCompatNotch(boolean compatNotch) {
        this.compatNotch = compatNotch;
        return this;
    }

    /**
     * @return one of the ActivityInfo.SCREEN_ORIENTATION_* values.
     */
    public int getOrientation() {
        return orientation;
    }

    public OperateConfig setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public boolean isPortrait() {
        // Only these four portrait constants count as portrait. For example
        // SCREEN_ORIENTATION_UNSPECIFIED (-1) or SCREEN_ORIENTATION_SENSOR match none of them, so
        // isPortrait is false.
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    public boolean isLandscape() {
        // Landscape is defined as anything that is not portrait, so every value outside the four
        // portrait constants reports true here, not only the landscape constants.
        return !isPortrait();
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    /**
     * The annotation is not checked at run time; the value is stored as given.
     */
    public OperateConfig setPopWinPosition(@NonNull PopWinPosition position) {
        this.popWinPosition = position;
        return this;
    }

    public int getPopLogoStyle() {
        return popLogoStyle;
    }

    public OperateConfig setPopLogoStyle(int popLogoStyle) {
        this.popLogoStyle = popLogoStyle;
        return this;
    }

    @Override
    @NonNull
    public String toString() {
        // Lists every setting, with the game key in quotes, so the whole config can be logged in
        // one line.
        return "OperateConfig{" +
                "gameKey='" + gameKey + '\'' +
                ", debugEnabled=" + debugEnabled +
                ", forCloud=" + forCloud +
                ", compatNotch=" + compatNotch +
                ", orientation=" + orientation +
                ", popWinPosition=" + popWinPosition +
                ", popLogoStyle=" + popLogoStyle +
                '}';
    }
}
