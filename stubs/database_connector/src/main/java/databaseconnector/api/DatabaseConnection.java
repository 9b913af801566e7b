// Stand-in for the maker's database connector library: a connection and the values it stores.
package databaseconnector.api;

import java.util.Objects;

public interface DatabaseConnection {
    class Value {
        private final String value;

        public Value(String value) {
            this.value = value;
        }

        public String get() {
            return value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Value && Objects.equals(value, ((Value) other).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }
    }
}
