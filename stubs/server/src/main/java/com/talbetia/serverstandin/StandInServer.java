// Stand-in for the workflow server: the program that starts it; not the server's code.
package com.talbetia.serverstandin;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.server.context.RequestInfos;
import org.apache.openejb.server.httpd.HttpListener;
import org.apache.openejb.server.httpd.HttpListenerRegistry;
import org.apache.openejb.server.httpd.ServletRequestAdapter;
import org.apache.openejb.server.httpd.ServletResponseAdapter;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Stand-in workflow server on 127.0.0.1: one port serves the remote EJB beans (under "/tomee/ejb" and "/ejb",
 * through an embedded container) and the REST routes (under any path ending in "/rest", see {@link RestRoutes}),
 * both over one {@link Repository}. Usage: <code>StandInServer &lt;port&gt; &lt;repository folder&gt;</code>.
 */
public final class StandInServer implements AutoCloseable {

    private final InitialContext m_ejbContext;

    private final Server m_jetty;

    /**
     * Starts the server.
     *
     * @param port the port on 127.0.0.1
     * @param folder the repository folder (created if missing)
     * @throws Exception if it cannot start
     */
    public StandInServer(final int port, final File folder) throws Exception {
        new Repository(folder);
        Properties p = new Properties();
        p.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
        p.put("openejb.embedded.remotable", "true");
        // the container's own HTTP service listens on a free loopback port; requests reach it through this server
        p.put("httpejbd.port", "0");
        p.put("httpejbd.bind", "127.0.0.1");
        p.put("ejbd.disabled", "true");
        p.put("ejbds.disabled", "true");
        p.put("admin.disabled", "true");
        p.put("openejb.jndiname.format", "{interfaceClass.simpleName}");
        p.put("openejb.embedded.initialcontext.close", "destroy");
        m_ejbContext = new InitialContext(p);
        HttpListener ejb =
            SystemInstance.get().getComponent(HttpListenerRegistry.class).removeHttpListener("/ejb/?.*");
        if (ejb == null) {
            throw new IllegalStateException("The EJB HTTP listener did not start.");
        }

        m_jetty = new Server();
        ServerConnector connector = new ServerConnector(m_jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        m_jetty.addConnector(connector);
        RestRoutes rest = new RestRoutes();
        m_jetty.setHandler(new AbstractHandler() {
            @Override
            public void handle(final String target, final Request baseRequest, final HttpServletRequest request,
                final HttpServletResponse response) throws IOException {
                baseRequest.setHandled(true);
                if (target.startsWith("/tomee/ejb") || target.startsWith("/ejb")) {
                    RequestInfos.initRequestInfo(request);
                    try {
                        ejb.onMessage(new ServletRequestAdapter(request, response, null),
                            new ServletResponseAdapter(response));
                    } catch (Exception e) {
                        throw new IOException(e);
                    } finally {
                        RequestInfos.clearRequestInfo();
                    }
                } else {
                    rest.handle(request, response);
                }
            }
        });
        m_jetty.start();
    }

    /** @return the port the server listens on */
    public int getPort() {
        return ((ServerConnector)m_jetty.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        m_jetty.stop();
        m_ejbContext.close();
    }

    /**
     * @param args the port and the repository folder
     * @throws Exception if the server cannot start
     */
    public static void main(final String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: StandInServer <port> <repository folder>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Server stand-in listening on http://127.0.0.1:" + server.getPort() + " (repository "
            + Repository.get().getFolder().getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
