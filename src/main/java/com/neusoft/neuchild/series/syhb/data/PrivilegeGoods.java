/*
 * Holds a balance and an exchange rate as text, both starting at "0", plus a public list of cash
 * coupons. Because the list field is public and can be set to null, addCashCoupon recreates it
 * before appending.
 */
package com.neusoft.neuchild.series.syhb.data;

import java.util.ArrayList;
import java.util.List;

public class PrivilegeGoods extends BaseModel {

	private static final long serialVersionUID = 1L;
	private String balance = "0";
	private String exchange_rate = "0";
	public List<CashCoupon> mListCashCoupon = new ArrayList<CashCoupon>();
	public void addCashCoupon(CashCoupon item){
		if(mListCashCoupon == null){
			mListCashCoupon = new ArrayList<CashCoupon>();
		}
		mListCashCoupon.add(item);
	}
	public String getBalance() {
		return balance;
	}
	public void setBalance(String balance) {
		this.balance = balance;
	}
	public String getExchange_rate() {
		return exchange_rate;
	}
	public void setExchange_rate(String exchange_rate) {
		this.exchange_rate = exchange_rate;
	}
	
}
