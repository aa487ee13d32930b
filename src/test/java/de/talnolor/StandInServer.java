package de.talnolor;

import de.talnolor.stubserver.JourneyPlannerServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/** Runs the stand-in server (stubs/) on its port around each test; a test may stop it, or run it again with a timetable of its own. */
public class StandInServer extends ExternalResource {
	private final String timetable;
	private JourneyPlannerServer server;

	/** The server with its own timetable (stubs/.../timetable.txt). */
	public StandInServer() {
		this(null);
	}

	/** The server with the given timetable, in the format of its data file. */
	public StandInServer(String timetable) {
		this.timetable = timetable;
	}

	@Override
	protected void before() throws IOException {
		start(timetable);
	}

	@Override
	protected void after() {
		stop();
	}

	/** Runs the server again, with the given timetable (null: its own). */
	public void start(String timetable) throws IOException {
		// Stops any running server first so the port is free for the new one.
		stop();
		server = timetable == null ? new JourneyPlannerServer()
				: new JourneyPlannerServer(new ByteArrayInputStream(timetable.getBytes(StandardCharsets.UTF_8)));
		server.start(JourneyPlannerServer.DEFAULT_PORT);
	}

	/** Stops the server (the app then finds no server). */
	public void stop() {
		if (server != null) {
			server.stop();
			// Cleared so that after() does nothing when a test has already stopped the server
			// itself.
			server = null;
		}
	}
}
