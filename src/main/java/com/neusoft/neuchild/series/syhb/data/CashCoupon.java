package com.neusoft.neuchild.series.syhb.data;

/**
 * A cash coupon held by PrivilegeGoods.
 */
public class CashCoupon {
}
