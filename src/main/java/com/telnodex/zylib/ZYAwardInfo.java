/*
 * Holds one pending download reward as sent in the reward list.
 */
package com.telnodex.zylib;

/**
 * 下载奖励信息
 */
public class ZYAwardInfo {
    public int rid;
    public int reward;
    public String rewardIcon;
    public String rewardId;
    public String rewardName;
    public String zyno;
}
