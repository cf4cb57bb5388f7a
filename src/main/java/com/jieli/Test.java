package com.jieli;

/**
 * 测试类
 */
public class Test {
}
