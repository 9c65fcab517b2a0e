/*
 * The game receives the fetched online parameters as name-to-value strings.
 */
package com.telnodex.zylib;

import java.util.HashMap;

/**
 * 在线参数获取完成的回调，由游戏实现
 */
public interface ZYParamCall {
    void paramCallBack(HashMap<String, String> paramDict);
}
