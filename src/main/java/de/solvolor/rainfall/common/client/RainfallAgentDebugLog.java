/*
 * Appends debug records as newline-delimited JSON to a file, and limits how often callers sample.
 * The file path comes from the system property rainfall.debug.ndjson, with a default. Any failure
 * while writing is swallowed.
 */
package de.solvolor.rainfall.common.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class RainfallAgentDebugLog {
	private static final Path NDJSON_PATH = Path.of(System.getProperty("rainfall.debug.ndjson", "rainfall-debug.ndjson"));
	private static long nextRendererSampleMs;
	private static long nextStateSampleMs;

	private RainfallAgentDebugLog() {
	}

	/**
	 * Only the three string fields are escaped. jsonData is inserted as it is, so the caller must
	 * pass a complete JSON value or the line will not parse.
	 */
	public static void ndjson(String hypothesisId, String location, String message, String jsonData) {
		try {
			String line = "{\"sessionId\":\"c6595f\",\"hypothesisId\":\"" + esc(hypothesisId)
				+ "\",\"location\":\"" + esc(location)
				+ "\",\"message\":\"" + esc(message)
				+ "\",\"data\":" + jsonData
				+ ",\"timestamp\":" + System.currentTimeMillis() + "}\n";
			Files.writeString(NDJSON_PATH, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Returns true at most once per interval. For example, with interval 500, a call at 1000
	 * returns true and later calls return false until 1500. The state sampler below keeps its own
	 * separate deadline.
	 */
	public static synchronized boolean rendererSample(long nowMs, long intervalMs) {
		if (nowMs >= nextRendererSampleMs) {
			nextRendererSampleMs = nowMs + intervalMs;
			return true;
		}
		return false;
	}

	public static synchronized boolean stateSample(long nowMs, long intervalMs) {
		if (nowMs >= nextStateSampleMs) {
			nextStateSampleMs = nowMs + intervalMs;
			return true;
		}
		return false;
	}

	private static String esc(String s) {
		// Backslashes are doubled and double quotes become single quotes, so the text cannot close
		// its JSON string early.
		return s.replace("\\", "\\\\").replace("\"", "'");
	}
}
