// Stand-in for the maker's database connector library: a table's column.
package databaseconnector.api;

public class Column {
    private final String name;
    private final String datatype;

    public Column(String name, String datatype) {
        this.name = name;
        this.datatype = datatype;
    }

    public String getName() {
        return name;
    }

    public String getDatatype() {
        return datatype;
    }
}
