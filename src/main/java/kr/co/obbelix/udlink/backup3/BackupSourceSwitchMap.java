/*
 * Declares an empty final class with no fields or methods.
 */
package kr.co.obbelix.udlink.backup3;

public final class BackupSourceSwitchMap {
}
