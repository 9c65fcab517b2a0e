/*
 * Holds one promoted game: its store or APK url, the art image urls, its button type and its
 * reward details, filled from the gameInfo answer or the adgame table.
 */
package com.telnodex.zylib;

/**
 * 互推游戏信息，对应adgame表的一行
 */
public class ZYGameInfo {
    public String zyno;
    public String scheme;
    public String packageName;
    public String version;
    public String url;
    public String button;
    public String buttonFlash;
    public String triButton;
    public Integer buttonType;
    public String img;
    public String listImg;
    public String rewardId;
    public String rewardName;
    public String rewardIcon;
    public Integer reward;
    public String pushdate;
    public String defdate;
}
