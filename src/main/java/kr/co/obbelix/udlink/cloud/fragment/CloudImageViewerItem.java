/*
 * A value object that pairs a cloud item with a file path. The path can be replaced after
 * construction but the item cannot. equals and hashCode both use the item and the path, so two
 * objects are equal exactly when both fields are equal.
 */
package kr.co.obbelix.udlink.cloud.fragment;

import kr.co.obbelix.udlink.cloud.CloudItem;

/**
 * 클라우트 이미지 보기 아이템
 */
public final class CloudImageViewerItem {

    private final CloudItem info;

    public final CloudItem getInfo() {
        return this.info;
    }

    public CloudImageViewerItem(CloudItem info, String path) {
        // Both arguments are checked up front, and a missing one throws at once instead of being
        // stored.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(info, "info");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "path");
        this.info = info;
        this.path = path;
    }

    /**
     * 파일 경로
     */
    private String path;

    /**
     * Changing the path changes hashCode, so an object must not be given a new path while it sits
     * in a hash set or serves as a map key.
     */
    public final void setPath(String value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.path = value;
    }

    public final String getPath() {
        return this.path;
    }

    @Override
    public String toString() {
        return "CloudImageViewerItem(info=" + this.info + ", path=" + this.path + ")";
    }

    @Override
    public int hashCode() {
        CloudItem item = this.info;
        // The hash is 31 times the item hash plus the path hash; for example, an item hash of 2
        // and a path hash of 5 give 2*31+5 = 67.
        int result = (item != null ? item.hashCode() : 0) * 31;
        String pathValue = this.path;
        return result + (pathValue != null ? pathValue.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CloudImageViewerItem) {
                CloudImageViewerItem other = (CloudImageViewerItem)obj;
                if (kotlin.jvm.internal.Intrinsics.areEqual(this.info, other.info) && kotlin.jvm.internal.Intrinsics.areEqual(this.path, other.path)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
