/*
 * The game implements this to receive the token string after registering.
 */
package com.telnodex.zylib;

/**
 * 注册成功拿到token后的回调
 */
public interface ZYTokenCall {
    void getTokenCall(String token);
}
