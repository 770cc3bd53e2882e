package com.quanevex.brilera;

import java.util.function.BooleanSupplier;

/** Lets background work finish (up to 10 s) until the condition holds. */
public class Wait {
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			AppStart.settle(20);
		}
	}
}
