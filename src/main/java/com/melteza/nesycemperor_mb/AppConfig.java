package com.melteza.nesycemperor_mb;

/**
 * Settings shared by the screens: ViewController sets Language, ViewPage reads both.
 */
public class AppConfig {

	// 语言：1 中文，0 英文；选择图片和配音数组
	public static int Language = 1;

	// 0 时配音结束自动翻页
	public static int AutoPlay = 0;
}
