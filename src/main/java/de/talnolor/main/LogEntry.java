package de.talnolor.main;

/**
 * One queued log request: the url, the query content, its type (0 plain; 1 and 2 report a
 * failure, 2 also a success) and its id in the queue.
 */
public class LogEntry {

	private final String url;

	private final String content;

	private final int type;

	private final int id;

	/**
	 * All fields are final; an entry does not change once queued.
	 */
	public LogEntry(String url, String content, int type, int id) {
		this.url = url;
		this.content = content;
		this.type = type;
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public String getContent() {
		return content;
	}

	public int getType() {
		return type;
	}

	public int getId() {
		return id;
	}
}
