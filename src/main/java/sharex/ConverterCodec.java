package sharex;

import com.qihoo.messenger.MessengerCodec;

import java.lang.reflect.Type;

/**
 * Sends values as JSON text, which crosses class loaders; null stays null.
 */
public class ConverterCodec implements MessengerCodec {

    private final Converter converter;

    public ConverterCodec(Converter converter) {
        this.converter = converter;
    }

    @Override
    public Object encode(Object value, Type type) {
        return value == null ? null : converter.toJson(value);
    }

    @Override
    public Object decode(Object data, Type type) {
        return data == null ? null : converter.fromJson((String) data, type);
    }
}
