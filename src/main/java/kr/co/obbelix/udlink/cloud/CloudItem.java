/*
 * Abstract browse entry for cloud items: label, detail and path2 are public strings that start
 * empty, detail is returned as the sharer's name and path2 as the user picture URL, and subclasses
 * supply the type, child loading and refresh.
 */
package kr.co.obbelix.udlink.cloud;

import java.util.ArrayList;

import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.util.VoidCallback;

public abstract class CloudItem extends BrowseEntry {
   public String label = "";
   public String detail = "";
   public String path2 = "";

   public String getSharedFromName() {
      return detail;
   }

   public String getUserPicUrl() {
      return path2;
   }

   public abstract String getType();

   public abstract void loadChildren(String parentId, ArrayList<BrowseEntry> items, VoidCallback onComplete);

   public abstract void refresh(ArrayList<BrowseEntry> items, VoidCallback onComplete);
}
