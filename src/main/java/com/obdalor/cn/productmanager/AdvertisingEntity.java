package com.obdalor.cn.productmanager;

/**
 * One advertisement of the product list. ProductHelper only keeps a list of them; no field is read
 * yet.
 */
public class AdvertisingEntity {
}
