/*
 * An SSLSocketFactory that hands every socket request to the platform's default HTTPS factory. Any
 * SSLSocket it gets back is wrapped in NoSSLv3SSLSocket before being returned. Each createSocket
 * overload follows the same path: delegate, then makeSocketSafe. Cipher-suite queries pass
 * straight through.
 */
package se.synenia.media.reader.net.NoSSLV3;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class NoSSLv3Factory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public NoSSLv3Factory() {
        // The delegate is read once, when the object is constructed. A default factory installed
        // later is not picked up by an existing instance.
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    private static Socket makeSocketSafe(Socket socket) {
        // Sockets that are not SSLSockets are returned unchanged. Only SSL sockets get the
        // wrapper.
        if (socket instanceof SSLSocket) {
            socket = new NoSSLv3SSLSocket((SSLSocket) socket);
        }
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port, localHost, localPort));
    }

    /**
     * This overload layers the new socket over an existing socket s. autoClose is passed to the
     * delegate unchanged.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return makeSocketSafe(delegate.createSocket(s, host, port, autoClose));
    }

    /**
     * Both cipher-suite lists come unchanged from the delegate. The wrapper does not alter what it
     * reports.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
