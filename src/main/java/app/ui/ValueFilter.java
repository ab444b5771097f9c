package app.ui;

/**
 * @param <ValueParamType>
 */
public interface ValueFilter<ValueParamType> {
    /**
     * Gives one value of the parameter type back to the pool; false when it was not taken.
     */
    public boolean release(ValueParamType value);

    public ValueParamType getValue();
}
