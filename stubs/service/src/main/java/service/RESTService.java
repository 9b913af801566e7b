// Stand-in for the maker's host framework: the role that a host registers and starts.
package service;

import org.eclipse.jetty.servlet.ServletHandler;

public interface RESTService {
    boolean isRunning();

    void start();

    void stop();

    void registerCommands(ServletHandler servletHandler);
}
