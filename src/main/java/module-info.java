/**
 * Declares the database service module and exports its service package.
 */
module service.database {
    requires org.slf4j;
    requires org.eclipse.jetty.servlet;
    requires javax.servlet.api;
    requires service;
    requires database_connector;
    requires gson;

    exports service.database;
}
