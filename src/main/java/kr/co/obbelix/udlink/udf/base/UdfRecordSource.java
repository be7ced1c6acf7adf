/*
 * Contract for a parsed record: parse fills it from raw bytes, and it reports its block size,
 * indexed block numbers, long and extent descriptors, and total size.
 */
package kr.co.obbelix.udlink.udf.base;

import java.util.ArrayList;

import kr.co.obbelix.udlink.udf.UdfExtentAd;
import kr.co.obbelix.udlink.udf.UdfLongAd;

public interface UdfRecordSource {

  int getBlockSize();

  int getBlockAt(int index);

  void parse(byte[] data);

  UdfLongAd getLongAd();

  ArrayList<UdfExtentAd> getExtents();

  long getSize();
}
