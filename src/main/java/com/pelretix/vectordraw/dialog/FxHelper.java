/*
 * Maps between an effect slot index and one of three given objects by reference identity: 0 means
 * null or no match, and 1 to 3 mean the three arguments in order.
 */
package com.pelretix.vectordraw.dialog;

public class FxHelper {
    public static int indexOfFx(Object fx, Object edgeBlur, Object glow, Object shadow)
    {
		if (fx == null) return 0;
		if (fx == edgeBlur) return 1;
		if (fx == glow) return 2;
		if (fx == shadow) return 3;
		return 0;
	}
    public static Object fxForIndex(int fxType, Object edgeBlur, Object glow, Object shadow)
    {
		switch (fxType)
        {
            case 0: return null;
            case 1: return edgeBlur;
            case 2: return glow;
            case 3: return shadow;
        }
        return null;
	}
}
