/*
 * Lists three backup source kinds: disc, storage and cloud.
 */
package kr.co.obbelix.udlink.backup3;

public enum SourceType {
    DISC, STORAGE, CLOUD
}
