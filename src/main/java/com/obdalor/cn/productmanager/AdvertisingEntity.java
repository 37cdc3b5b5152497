package com.obdalor.cn.productmanager;

/**
 * One advertisement of the product list; ProductHelper keeps a list of them.
 */
public class AdvertisingEntity {
}
