// Stand-in for the mod loader's IPC: a JSON-RPC error with a code, a message and optional data.
package dev.wasteland.ipc;

public class IpcException extends RuntimeException {
    private final int code;
    private final IpcValue data;

    public IpcException(int code, String message) {
        this(code, message, IpcValue.nil());
    }

    public IpcException(int code, String message, IpcValue data) {
        super(message);
        this.code = code;
        this.data = data;
    }

    public int code() {
        return code;
    }

    public IpcValue data() {
        return data;
    }
}
