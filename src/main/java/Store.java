/**
 * Settings kept as text under a key, across runs (one record store a key, through Storage).
 */
public final class Store {

    public static boolean hasKey(String key) throws Exception {
        // Checks existence first, since load would create an empty store.
        return Storage.exists(key) && Storage.load(key) != null;
    }

    public static String readString(String key) throws Exception {
        return new String(Storage.load(key));
    }

    /**
     * Parses text already read, not a key.
     */
    public static long readLong(String value) {
        return Long.parseLong(value.trim());
    }

    public static void writeLong(long value, String key) throws Exception {
        Storage.save(String.valueOf(value).getBytes(), key);
    }
}
