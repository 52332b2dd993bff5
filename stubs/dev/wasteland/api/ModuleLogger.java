// Stand-in for the mod loader's logger: one line per call, event name first.
package dev.wasteland.api;

import java.io.PrintStream;

public interface ModuleLogger {
    void info(String event, String format, Object... args);

    void warn(String event, String format, Object... args);

    void error(String event, Throwable error, String format, Object... args);

    /** The logger the loader gives a module, writing to the given stream. */
    static ModuleLogger to(PrintStream out) {
        return new ModuleLogger() {
            @Override
            public void info(String event, String format, Object... args) {
                out.println("INFO " + event + " " + format.formatted(args));
            }

            @Override
            public void warn(String event, String format, Object... args) {
                out.println("WARN " + event + " " + format.formatted(args));
            }

            @Override
            public void error(String event, Throwable error, String format, Object... args) {
                out.println("ERROR " + event + " " + format.formatted(args) + " error=" + error);
            }
        };
    }
}
