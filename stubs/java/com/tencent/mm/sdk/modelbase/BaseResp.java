/*
 * Stand-in for the old WeChat SDK (no registry serves it): an answer from WeChat; errCode 0 is
 * success, -1 an error, -2 cancelled by the user.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
}
