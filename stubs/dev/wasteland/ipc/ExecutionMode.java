// Stand-in for the mod loader's IPC: where a method runs. This stand-in runs both on the caller's
// thread, which in the example start is the game thread.
package dev.wasteland.ipc;

public enum ExecutionMode {
    GAME_THREAD, WORKER
}
