/*
 * Lookup tables indexed by SourceType ordinal, holding 1 only at STORAGE and 0 elsewhere, read
 * when choosing left or right destination shapes.
 */
package kr.co.obbelix.udlink.backup4;

import kr.co.obbelix.udlink.backup3.SourceType;

public final class FragmentTypeSwitchMap {
	public static final int[] $EnumSwitchMapping$0 = new int[SourceType.values().length];
	
	public static final int[] $EnumSwitchMapping$1;
	
	static {
		$EnumSwitchMapping$0[SourceType.STORAGE.ordinal()] = 1;
		$EnumSwitchMapping$1 = new int[SourceType.values().length];
		$EnumSwitchMapping$1[SourceType.STORAGE.ordinal()] = 1;
	}
}
