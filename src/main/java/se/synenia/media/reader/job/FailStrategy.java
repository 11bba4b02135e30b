/*
 * Single-method callback that receives one integer code.
 */
package se.synenia.media.reader.job;

public interface FailStrategy {
    void invoke(int code);
}
