// Stand-in for the mod loader's IPC: the JSON values that params and results are made of.
package dev.wasteland.ipc;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public sealed interface IpcValue {
    static StringValue string(String value) {
        return new StringValue(value);
    }

    static NumberValue number(long value) {
        return new NumberValue(BigDecimal.valueOf(value));
    }

    static NumberValue number(double value) {
        return new NumberValue(BigDecimal.valueOf(value));
    }

    static BooleanValue bool(boolean value) {
        return new BooleanValue(value);
    }

    static NilValue nil() {
        return NilValue.NIL;
    }

    static ArrayValue array(List<? extends IpcValue> values) {
        return new ArrayValue(List.copyOf(values));
    }

    static ObjectValue object(Map<String, ? extends IpcValue> values) {
        return new ObjectValue(new LinkedHashMap<>(values));
    }

    record ObjectValue(Map<String, IpcValue> values) implements IpcValue {
        /** An absent key is an invalid-params error; an explicit null gives nil(). */
        public IpcValue require(String name) {
            IpcValue value = values.get(name);
            if (value == null)
                throw new IpcException(-32602, "Missing parameter: " + name);
            return value;
        }
    }

    record ArrayValue(List<IpcValue> values) implements IpcValue {
    }

    record StringValue(String value) implements IpcValue {
    }

    record NumberValue(BigDecimal value) implements IpcValue {
    }

    record BooleanValue(boolean value) implements IpcValue {
    }

    enum NilValue implements IpcValue {
        NIL
    }
}
