package com.rensanix.dt.pickerview;

/**
 * 滚轮控件，监听接口以它为参数（没有成员被调用）
 */
public class WheelView {
}
