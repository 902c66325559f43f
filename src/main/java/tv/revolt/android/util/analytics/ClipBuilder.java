/*
 * Fluent builder that collects clip metadata as string labels for AnalyticsManager.trackClipStart.
 * Each setter writes one fixed key into a shared map and returns this, so calls chain and a
 * repeated key keeps only its last value. Numeric inputs are stored as decimal strings, and label
 * can set or overwrite any key, including the fixed ones.
 */
package tv.revolt.android.util.analytics;

import java.util.HashMap;
import java.util.Locale;

public class ClipBuilder {

	public static enum StreamType {
		VOD,
		AOD,
		AD
	}

	/**
	 * Kept as a constant because episodeTitle and getEpisodeTitle must use the same key.
	 */
	private static final String STREAM_SENSE_EPISODE_TITLE = "ns_st_ep";

	private HashMap<String, String> mLabels;
	
	public ClipBuilder() {
		mLabels = new HashMap<String, String>();
	}
	
	public ClipBuilder clipNumber(int clipNumber) {
		mLabels.put("ns_st_cn", String.valueOf(clipNumber));
		
		return this;
	}
	
	public ClipBuilder contentId(String contentId) {
		mLabels.put("ns_st_ci", contentId);
		
		return this;
	}
	
	/**
	 * For example, 600 stores "600" under the length key.
	 */
	public ClipBuilder length(int lengthInSeconds) {
		mLabels.put("ns_st_cl", String.valueOf(lengthInSeconds));

		// Clips of 600 or more are classified as "vc12", shorter ones as "vc11"
		mLabels.put("ns_st_ct", lengthInSeconds >= 600 ? "vc12" : "vc11");
		
		return this;
	}

	public ClipBuilder part(int part) {
		mLabels.put("ns_st_pn", String.valueOf(part));

		return this;
	}

	public ClipBuilder totalParts(int total) {
		mLabels.put("ns_st_tp", String.valueOf(total));

		return this;
	}

	public ClipBuilder episodeLength(int episodeLength) {
		mLabels.put("ns_st_el", String.valueOf(episodeLength));

		return this;
	}

	public ClipBuilder publisherName(String publisherName) {
		mLabels.put("ns_st_pu", publisherName);

		return this;
	}

	public ClipBuilder programTitle(String programTitle) {
		mLabels.put("ns_st_pr", programTitle);

		return this;
	}

	public ClipBuilder episodeTitle(String episodeTitle) {
		mLabels.put(STREAM_SENSE_EPISODE_TITLE, episodeTitle);

		return this;
	}

	/**
	 * Returns null until episodeTitle has been called.
	 */
	public String getEpisodeTitle() {
		return mLabels.get(STREAM_SENSE_EPISODE_TITLE);
	}

	public ClipBuilder streamType(StreamType streamType) {
		// Stores the enum name lowercased with a fixed locale, for example VOD becomes "vod".
		mLabels.put("ns_st_ty", streamType.name().toLowerCase(Locale.US));

		return this;
	}

	public ClipBuilder genre(String genre) {
		mLabels.put("ns_st_ge", genre);

		return this;
	}

	public ClipBuilder productionDate(String productionDate) {
		mLabels.put("ns_st_dt", productionDate);

		return this;
	}

	public ClipBuilder stationTitle(String stationTitle) {
		mLabels.put("ns_st_st", stationTitle);

		return this;
	}

	public ClipBuilder monetaryValue(int monetaryValue) {
		mLabels.put("ns_st_fee", String.valueOf(monetaryValue));

		return this;
	}

	/**
	 * Sets a fixed value of "1". There is no call that clears it apart from label with the same
	 * key.
	 */
	public ClipBuilder advertisement() {
		mLabels.put("ns_st_ad", "1");

		return this;
	}

	public ClipBuilder live() {
		mLabels.put("ns_st_li", "1");

		return this;
	}

	public ClipBuilder url(String url) {
		mLabels.put("ns_st_cu", url);

		return this;
	}

	public ClipBuilder label(String name, String value) {
		mLabels.put(name, value);

		return this;
	}
	
	/**
	 * Returns the builder's own map, so changes by the caller or a provider show up in the
	 * builder.
	 */
	public HashMap<String, String> getLabels() {
		return mLabels;
	}
}
