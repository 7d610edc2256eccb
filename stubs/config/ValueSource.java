// Stand-in for the premium service's value source (remote settings or stored values).
package config;

public interface ValueSource {

    /** The value stored under key, or null. */
    Object getValue(String key);

    final class DefaultImpls {

        public static String getString(ValueSource source, String key, String fallback) {
            Object value = source.getValue(key);
            return value == null ? fallback : value.toString();
        }
    }
}
