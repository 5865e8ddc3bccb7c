/*
 * Process-wide singleton holding one OnPayListener, through which WecharPay reports order start
 * and completion; setting a listener replaces the previous one.
 */
package com.neusoft.neuchild.series.syhb.wecharpay;

public class PayHandler {
	private static final PayHandler payHandler=new PayHandler();
	private PayHandler() {
	}
	public static synchronized PayHandler getInstance(){
		return payHandler;
	}
	
	/**
	 * Null until setPayListener runs, so readers must check for null.
	 */
	private OnPayListener mPayListener;
	
	public OnPayListener getPayListener(){
		return mPayListener;
	}
	
	public void setPayListener(OnPayListener mPayListener){
		this.mPayListener=mPayListener;
	}
	
	public static interface OnPayListener{
		public void onOrderComplate();
		public void onPayComplate(int errCode);
		public void onOrderStart();
	}
}
