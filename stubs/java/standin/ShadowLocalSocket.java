/*
 * Stand-in for android.net.LocalSocket, which Robolectric cannot connect: connect, streams,
 * setSoTimeout, shutdownInput and close over java.nio unix-domain channels.
 */
package standin;
import android.net.LocalSocket; import android.net.LocalSocketAddress;
import java.io.*; import java.net.UnixDomainSocketAddress; import java.nio.ByteBuffer; import java.nio.channels.*;
import org.robolectric.annotation.Implementation; import org.robolectric.annotation.Implements;
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
  // Short links stand in for long paths, as the engine stand-in binds them.
  private SocketChannel channel; private Selector selector; private int timeout;
  @Implementation protected void connect(LocalSocketAddress address) throws IOException {
    // The address's namespace is never read, so every name is taken as a filesystem path,
    // shortened through StandInEngine.address, whereas android.net.LocalSocket connects in the
    // namespace the address carries, which is ABSTRACT for an address built from a name alone.
    channel = SocketChannel.open(StandInEngine.address(address.getName()));
    channel.configureBlocking(false); selector = Selector.open(); channel.register(selector, SelectionKey.OP_READ);
  }
  @Implementation protected void setSoTimeout(int ms) { timeout = ms; }
  @Implementation protected InputStream getInputStream() { return new InputStream() {
    public int read() throws IOException { byte[] b = new byte[1]; int n = read(b, 0, 1); return n < 0 ? -1 : b[0] & 0xff; }
    public int read(byte[] b, int off, int len) throws IOException {
      while (true) { int n = channel.read(ByteBuffer.wrap(b, off, len)); if (n != 0) return n;
        if (selector.select(timeout) == 0 && timeout > 0) throw new java.net.SocketTimeoutException("read timed out"); selector.selectedKeys().clear(); } } }; }
  @Implementation protected OutputStream getOutputStream() { return new OutputStream() {
    public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
    public void write(byte[] b, int off, int len) throws IOException { ByteBuffer buf = ByteBuffer.wrap(b, off, len); while (buf.hasRemaining()) channel.write(buf); } }; }
  @Implementation protected void shutdownInput() throws IOException { channel.shutdownInput(); selector.wakeup(); }
  @Implementation protected void close() throws IOException { if (channel != null) { channel.close(); selector.close(); } }
}
