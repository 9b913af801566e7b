// Stand-in for the maker's host framework (module `service`), which can't be had: only the members that service.database calls.
module service {
    requires javax.servlet.api;
    requires org.eclipse.jetty.servlet;

    exports service;
    exports service.command;
    exports service.exception;
}
