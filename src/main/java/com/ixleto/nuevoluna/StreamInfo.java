package com.ixleto.nuevoluna;

/** Station stats of a live stream, as a SHOUTcast server's status page (/7.html) gives them. */
final class StreamInfo {

	/**
	 * One shared instance. Its fields can be changed, so callers must not modify what empty()
	 * returns.
	 */
	private static final StreamInfo EMPTY = new StreamInfo();

	int currentListeners;
	/** 0 = offline, otherwise online. */
	int streamStatus;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses the page body "current,status,peak,max,unique,bitrate,song title" (the title may hold
	 * commas); null when the body is not a status page.
	 */
	static StreamInfo parse(String html) {
		// Tags are stripped, so "<body>12,1,40,100,30,128,Song</body>" leaves the seven fields.
		String body = html.replaceAll("(?s)<[^>]*>", "").trim();
		// The limit of 7 keeps any commas in the song title.
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			StreamInfo info = new StreamInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
