/*
 * Holds one row of the sales table as bindable strings, filled either from a server record or as
 * the totals row.
 */
package com.taldalin.hybrid.qinhua;

import gueei.binding.observables.StringObservable;

public class SellgasRowModel {
	public StringObservable CARD_ID =new StringObservable("");
	public StringObservable OPERATE_DATE=new StringObservable("");
	public StringObservable SELLGAS_GAS=new StringObservable("");
	public StringObservable MONEY=new StringObservable("");
	
	public SellgasRowModel(){}
}
