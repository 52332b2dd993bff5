// Stand-in for the mod loader's IPC entry point.
package dev.wasteland.ipc;

public final class WastelandIpc {
    private static IpcService service = new IpcService();

    private WastelandIpc() {
    }

    public static IpcService service() {
        return service;
    }

    /** A fresh service, as after a loader restart; the tests use it between boots. */
    public static void reset() {
        service = new IpcService();
    }
}
