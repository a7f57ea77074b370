/*
 * Pairs an envelope string with a body string, and records in kind which constructor built it.
 * Kind 0 means the envelope was given directly, and kind 1 means it was taken from a Conversation.
 * The body can be parsed as JSON, and toString formats the pair differently for each kind.
 */
package app.letter;

import android.text.TextUtils;

import androidx.activity.result.StringConcatUtils;

import app.conversation.Conversation;
import app.io.FileCopier;

import org.json.JSONObject;

public final class Letter {
	public final String envelope, body;
	public final int kind;

	public Letter(String envelope, String body) {
		this.kind = 0;
		this.envelope = envelope;
		this.body = body;
	}

	public Letter(Conversation conversation, String body) {
		this.kind = 1;
		this.envelope = conversation.getEnvelope();
		this.body = body;
	}

	/**
	 * String.format fills the body pattern with args, so a pattern that does not match the args
	 * throws from this constructor.
	 */
	public Letter(Conversation conversation, String body, Object[] args) {
		this.kind = 1;
		this.envelope = conversation.getEnvelope();
		this.body = String.format(body, args);
	}

	/**
	 * Returns null when the body is null or empty, and also when parsing fails, after that error
	 * is logged through FileCopier.
	 */
	public JSONObject toJsonObject() {
		String raw = this.body;
		if (TextUtils.isEmpty(raw)) {
			return null;
		}
		try {
			return new JSONObject(raw);
		} catch (Exception e) {
			FileCopier.logError(e);
			return null;
		}
	}

	@Override
	public final String toString() {
		switch (kind) {
			case 0:
				return StringConcatUtils.m("<Letter envelop=", envelope, " body=", body, ">");
			default:
				StringBuilder result = new StringBuilder();
				result.append("<");
				result.append(envelope);
				result.append(">: ");
				result.append(body);
				return result.toString();
		}
	}
}
