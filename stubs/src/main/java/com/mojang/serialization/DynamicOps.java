// Stand-in for DataFixerUpper's DynamicOps (host API; not the real class): builds and reads one tree format (JSON, NBT).
package com.mojang.serialization;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal shape (simpler than DFU): maps have string keys. Values move between formats through
 * {@link #convertTo}, which re-creates each number as the narrowest integral or float type that holds it.
 */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    T createBoolean(boolean value);
    T createString(String value);
    T createList(List<T> values);
    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);
    DataResult<Boolean> getBooleanValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMap(T input);

    /** Internal: the underlying format (RegistryOps answers its delegate's). */
    default DynamicOps<T> unwrap() { return this; }

    /** Same format: the input itself; otherwise rebuilt value by value. */
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> out, T input) {
        if (out.unwrap() == unwrap()) {
            return (U) input;
        }
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> converted.put(k, convertTo(out, v)));
            return out.createMap(converted);
        }
        DataResult<List<T>> list = getList(input);
        if (list.isSuccess()) {
            return out.createList(list.getOrThrow().stream().map(v -> convertTo(out, v)).toList());
        }
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) {
            return narrowest(out, number.getOrThrow());
        }
        DataResult<Boolean> bool = getBooleanValue(input);
        if (bool.isSuccess()) {
            return out.createBoolean(bool.getOrThrow());
        }
        DataResult<String> string = getStringValue(input);
        return string.isSuccess() ? out.createString(string.getOrThrow()) : out.empty();
    }

    private static <U> U narrowest(DynamicOps<U> out, Number number) {
        BigDecimal value = new BigDecimal(number.toString());
        try {
            long l = value.longValueExact();
            if ((byte) l == l) return out.createByte((byte) l);
            if ((short) l == l) return out.createShort((short) l);
            if ((int) l == l) return out.createInt((int) l);
            return out.createLong(l);
        } catch (ArithmeticException e) {
            double d = value.doubleValue();
            return (float) d == d ? out.createFloat((float) d) : out.createDouble(d);
        }
    }
}
