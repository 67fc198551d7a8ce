// Stand-in for ShareSDK's "no WeChat client" error (see cn/sharesdk/framework/ShareSDK.java).
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
}
