/*
 * Clip builder that presets the labels every clip shares, before any caller's setters run.
 */
package tv.revolt.android.util.analytics;

public class RevoltCommonClipBuilder extends ClipBuilder {

	public RevoltCommonClipBuilder() {
		super();

		// These are defaults, and a later setter or label call for the same key replaces them.
		publisherName("Revolt.TV")

		.label("c3", "*null")
		.label("c4", "*null")
		.label("c6", "*null")

		.streamType(StreamType.VOD)
		.label("ns_st_de", "Revolt.TV")
		.part(1)
		.totalParts(1);
	}
}
