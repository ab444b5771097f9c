package app.ui;

/**
 * @param <ValueParamType>
 */
public interface ValueFilter<ValueParamType> {
    /**
     * Tests one value of the filter's parameter type.
     */
    public boolean matches(ValueParamType value);

    public ValueParamType getValue();
}
