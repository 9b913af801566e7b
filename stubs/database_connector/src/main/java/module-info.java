// Stand-in for the maker's database connector library (module `database_connector`), which can't be had:
// an in-memory SQL connection with only the members that service.database calls.
module database_connector {
    exports databaseconnector.api;
    exports databaseconnector.api.sql;
}
