// Stand-in for the board's com.norletor.commonframework.hardware.settings.Codec: turns a hardware setting's stored text into a value and back.
package com.norletor.commonframework.hardware.settings;

import java.util.function.Function;

public interface Codec<T> {
    String encode(T value);

    T decode(String raw);

    Codec<Boolean> BOOLEAN = of(raw -> "1".equals(raw) || Boolean.parseBoolean(raw));
    Codec<Integer> INTEGER = of(Integer::valueOf);
    Codec<Long> LONG = of(Long::valueOf);
    Codec<Float> FLOAT = of(Float::valueOf);
    Codec<Double> DOUBLE = of(Double::valueOf);
    Codec<String> STRING = of(raw -> raw);

    static <V> Codec<V> of(Function<String, V> parse) {
        return new Codec<V>() {
            @Override
            public String encode(V value) {
                return String.valueOf(value);
            }

            @Override
            public V decode(String raw) {
                return parse.apply(raw);
            }
        };
    }
}
