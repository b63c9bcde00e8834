package cn.m4399.operate;

/**
 * The value converter interface.
 * <p/>
 * It is used for type conversion with serialization and deserialization.
 */
public interface ValueConverter {
    /**
     * The deserialization method to deserialize the specified value to appropriate type which can be
     * accepted in Java code.
     *
     * @param value the value need to be deserialized.
     * @return the deserialized value.
     */
    Object convert(Object value);

    /**
     * Check if the value converter handles the specified type.
     *
     * @param type the value type
     * @return {@code true} if the value converter supports the specified.
     */
    boolean canDeserialize(Class<?> type);
}
