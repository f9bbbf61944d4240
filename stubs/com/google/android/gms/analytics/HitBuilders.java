/*
 * Stand-in for Google Analytics' HitBuilders: each builder makes the hit's parameter map from the
 * setters called, with the measurement protocol's parameter names.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	/**
	 * Only the hit type and the setters below go into the map. The library's builders also carry
	 * custom dimensions, metrics, products and session control, which this stub lacks.
	 */
	static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> hit = new LinkedHashMap<String, String>();

		HitBuilder(String type) {
			hit.put("&t", type);
		}

		@SuppressWarnings("unchecked")
		T put(String key, Object value) {
			hit.put(key, String.valueOf(value));
			return (T) this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(hit);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return put("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return put("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return put("&el", label);
		}

		public EventBuilder setValue(long value) {
			return put("&ev", value);
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() {
			super("exception");
		}

		public ExceptionBuilder setDescription(String description) {
			return put("&exd", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return put("&exf", fatal ? "1" : "0");
		}
	}

	public static class SocialBuilder extends HitBuilder<SocialBuilder> {
		public SocialBuilder() {
			super("social");
		}

		public SocialBuilder setNetwork(String network) {
			return put("&sn", network);
		}

		public SocialBuilder setAction(String action) {
			return put("&sa", action);
		}

		public SocialBuilder setTarget(String target) {
			return put("&st", target);
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder() {
			super("timing");
		}

		public TimingBuilder setCategory(String category) {
			return put("&utc", category);
		}

		public TimingBuilder setValue(long value) {
			return put("&utt", value);
		}

		public TimingBuilder setVariable(String variable) {
			return put("&utv", variable);
		}

		public TimingBuilder setLabel(String label) {
			return put("&utl", label);
		}
	}
}
