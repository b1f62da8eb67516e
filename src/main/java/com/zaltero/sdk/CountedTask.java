package com.zaltero.sdk;

/**
 * Task callback base carrying a counter that starts at zero.
 */
abstract class CountedTask implements Task.CallBack{
	int count = 0;
	int getCount(){
		return count;
	}
	void decrement(){
		--count;
	}
	void increment(){
		++count;
	}
}
