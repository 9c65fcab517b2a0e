/*
 * The game receives the list of download rewards that were just claimed.
 */
package com.telnodex.zylib;

import java.util.ArrayList;

/**
 * 领取奖励后的回调，由游戏实现
 */
public interface ZYAwardCall {
    void awardCall(ArrayList<ZYAwardInfo> awardList);
}
