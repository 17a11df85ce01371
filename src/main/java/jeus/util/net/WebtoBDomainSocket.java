/*
 * A pipe socket that also carries an hthno number, used only to label the socket in its text form;
 * setup is the same as its parent's path-and-port constructor.
 */
package jeus.util.net;

import java.io.IOException;

public class WebtoBDomainSocket extends PipeSocket {
    private int hthno;

    public WebtoBDomainSocket(String path, int port, int hthno)
            throws IOException {
        // The native socket is created here, before hthno is assigned.
        super(path, port);
        this.hthno = hthno;
    }

    /**
     * Example: hthno 2, port 9000, descriptor 15 prints unix(hth-2:9000:15). A negative hthno
     * leaves out the hth part.
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("unix(");
        if (hthno >= 0) {
            stringBuilder.append("hth-").append(hthno).append(":");
        }

        stringBuilder.append(getPort())
                .append(":")
                .append(getImpl().getFileDescriptor())
                .append(")");
        return stringBuilder.toString();
    }
}
