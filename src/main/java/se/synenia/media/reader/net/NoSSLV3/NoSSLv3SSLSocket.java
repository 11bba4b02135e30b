/*
 * Wraps an SSLSocket and forwards every overridden call to it, so connection state, streams,
 * handshake and closing all live in the wrapped socket, not in the wrapper's own Socket base.
 * Protocol selection is the one call that changes anything: setEnabledProtocols removes "SSLv3"
 * from the requested list before handing it on. The constructor runs that same filter over what
 * the delegate already has enabled. The getters read straight from the delegate, so they report
 * the list as filtered, and closing the wrapper closes the wrapped socket.
 */
package se.synenia.media.reader.net.NoSSLV3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * SSL socket that passes everything to the wrapped socket, except that SSLv3 is never enabled.
 */
public class NoSSLv3SSLSocket extends SSLSocket {
    /**
     * Compared with equals against each protocol name, so only this exact spelling is removed.
     */
    private static final String SSL_V3 = "SSLv3";

    /**
     * Every I/O and TLS call goes here; it is set once at construction and never replaced.
     */
    private final SSLSocket delegate;

    public NoSSLv3SSLSocket(SSLSocket delegate) {
        // Assigned before setEnabledProtocols below, which reads the delegate in its fallback and
        // would throw NullPointerException if the field were still null.
        this.delegate = delegate;
        // Drops SSLv3 from what the wrapped socket has enabled.
        setEnabledProtocols(delegate.getEnabledProtocols());
    }

    /**
     * Enables the given protocols without SSLv3. When SSLv3 was the only one given, as in an old
     * fallback handshake, the protocols enabled now, without SSLv3, are kept instead.
     */
    @Override
    public void setEnabledProtocols(String[] protocols) {
        // For example, {"SSLv3", "TLSv1", "TLSv1.2"} becomes [TLSv1, TLSv1.2] and is passed on as
        // is. A null array throws NullPointerException inside withoutSslV3.
        List<String> enabled = withoutSslV3(protocols);
        // Empty only when every entry given was SSLv3, or the array itself was empty.
        if (enabled.isEmpty()) {
            // Falls back to what the delegate enables now, filtered again. Given {"SSLv3"} while
            // the delegate has [TLSv1.2], the delegate keeps [TLSv1.2].
            enabled = withoutSslV3(delegate.getEnabledProtocols());
        }
        // The delegate never receives SSLv3 through this method, whichever branch built the list.
        delegate.setEnabledProtocols(enabled.toArray(new String[0]));
    }

    /**
     * Keeps the order and any duplicates of the remaining names, and returns a new list, leaving
     * the caller's array untouched.
     */
    private static List<String> withoutSslV3(String[] protocols) {
        List<String> result = new ArrayList<>();
        for (String protocol : protocols) {
            if (!SSL_V3.equals(protocol)) {
                result.add(protocol);
            }
        }
        return result;
    }

    /**
     * From here to the end each method forwards to the delegate unchanged; only protocol enabling
     * above adds behaviour.
     */
    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return delegate.getEnabledCipherSuites();
    }

    /**
     * Cipher suites are not filtered, only protocols.
     */
    @Override
    public void setEnabledCipherSuites(String[] suites) {
        delegate.setEnabledCipherSuites(suites);
    }

    /**
     * May still list SSLv3, since it tells what the delegate could do, not what is enabled.
     */
    @Override
    public String[] getSupportedProtocols() {
        return delegate.getSupportedProtocols();
    }

    /**
     * Read from the delegate, so it shows the list as last set through this wrapper's filter.
     */
    @Override
    public String[] getEnabledProtocols() {
        return delegate.getEnabledProtocols();
    }

    /**
     * Session and handshake session come from the delegate, which performs the actual handshake.
     */
    @Override
    public SSLSession getSession() {
        return delegate.getSession();
    }

    @Override
    public SSLSession getHandshakeSession() {
        return delegate.getHandshakeSession();
    }

    /**
     * Registered on the delegate, which is the socket that completes the handshake.
     */
    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        delegate.removeHandshakeCompletedListener(listener);
    }

    /**
     * The handshake runs with the protocol list set through this wrapper's setEnabledProtocols.
     */
    @Override
    public void startHandshake() throws IOException {
        delegate.startHandshake();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        delegate.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return delegate.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        delegate.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return delegate.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        delegate.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return delegate.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        delegate.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return delegate.getEnableSessionCreation();
    }

    /**
     * Returned as the delegate builds it, so its protocol list reflects the filtering.
     */
    @Override
    public SSLParameters getSSLParameters() {
        return delegate.getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        delegate.setSSLParameters(params);
    }

    /**
     * Connecting, binding and addressing all act on the delegate; the wrapper's inherited Socket
     * state stays unconnected.
     */
    @Override
    public void connect(SocketAddress remoteAddr) throws IOException {
        delegate.connect(remoteAddr);
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        delegate.connect(remoteAddr, timeout);
    }

    @Override
    public void bind(SocketAddress localAddr) throws IOException {
        delegate.bind(localAddr);
    }

    @Override
    public InetAddress getInetAddress() {
        return delegate.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return delegate.getLocalAddress();
    }

    @Override
    public int getPort() {
        return delegate.getPort();
    }

    @Override
    public int getLocalPort() {
        return delegate.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return delegate.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return delegate.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return delegate.getChannel();
    }

    /**
     * The streams belong to the delegate, so data read or written here goes through its TLS layer.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    /**
     * The socket options below are plain pass-throughs that throw the delegate's exceptions.
     */
    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        delegate.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return delegate.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        delegate.setSoLinger(on, timeout);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return delegate.getSoLinger();
    }

    @Override
    public void sendUrgentData(int value) throws IOException {
        delegate.sendUrgentData(value);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        delegate.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return delegate.getOOBInline();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        delegate.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return delegate.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        delegate.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return delegate.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        delegate.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return delegate.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        delegate.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return delegate.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int value) throws SocketException {
        delegate.setTrafficClass(value);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return delegate.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        delegate.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return delegate.getReuseAddress();
    }

    /**
     * Closes the wrapped socket; afterwards the state queries below report the delegate as closed.
     */
    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        delegate.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        delegate.shutdownOutput();
    }

    /**
     * State queries read the delegate, since the wrapper itself is never connected.
     */
    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public boolean isBound() {
        return delegate.isBound();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return delegate.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return delegate.isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        delegate.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    /**
     * Shows the delegate's description, so logs identify the real connection.
     */
    @Override
    public String toString() {
        return delegate.toString();
    }
}
