/*
 * The constructor captures whatever handler is the default at that moment. uncaughtException
 * formats a timestamped trace and stores it through NitroUtils.writeFilePrivate, then delegates to
 * the captured handler.
 */
package nitro.phonestats.core.helper;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;

/**
 * Writes the stack trace of an uncaught exception to a private file and then
 * hands the exception on to the previous default handler.
 */
public class TopExceptionHandler implements UncaughtExceptionHandler {

	private static final String STACKTRACE_FILE = "stack.trace";

	private final UncaughtExceptionHandler defaultHandler;

	private final Context ctx;

	public TopExceptionHandler(Context ctx) {
		this.ctx = ctx;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread t, Throwable e) {
		StringWriter trace = new StringWriter();
		PrintWriter writer = new PrintWriter(trace);
		writer.println(new Date() + " uncaught exception in thread " + t.getName());
		// printStackTrace includes the causes
		e.printStackTrace(writer);
		writer.flush();

		try {
			// writeFilePrivate replaces the file each time, so only the latest crash is kept. It
			// logs IOExceptions itself; this catch covers runtime failures, so the delegation
			// below still runs.
			NitroUtils.writeFilePrivate(ctx, STACKTRACE_FILE, trace.toString());
			NitroUtils.log("stack trace written to " + STACKTRACE_FILE);
		} catch (RuntimeException writeError) {
			NitroUtils.log("stack trace not written: " + writeError);
		}

		// When no handler was captured, nothing is delegated and this logging is the only
		// handling.
		if (defaultHandler != null)
			defaultHandler.uncaughtException(t, e);
	}
}
