package com.hyphenate.chatuidemo.dtUtil;

/**
 * DantengApp 持有的对象（没有成员被调用）
 */
public class DTClass {
}
