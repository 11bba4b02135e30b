/*
 * Single-method callback that receives an integer result code for a service connection.
 */
package se.synenia.media.reader.utils.billing;

public interface ServiceConnectedListener {
    void onServiceConnected(int resultCode);
}
