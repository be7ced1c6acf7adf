/*
 * Contract for a disc lookup service, so LookupSelector can swap services.
 */
package kr.co.obbelix.udlink.lookup;

import android.os.Handler;

import java.util.ArrayList;

public interface LookupStrategy {
	public void lookup(String toc, Handler handler, ArrayList<Integer> lenSectors, int burnOrFlac, boolean bFullTxt);
}
