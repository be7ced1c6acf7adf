/*
 * Minimal view of a source whose progress can be polled as a current position against a total
 * length.
 */
package kr.co.obbelix.udlink.f.stream;

public interface Progressable {

    long getPosition();

    long length();

}
