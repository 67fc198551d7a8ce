// Stand-in for ShareSDK's QQ platform name (see cn/sharesdk/framework/ShareSDK.java).
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
