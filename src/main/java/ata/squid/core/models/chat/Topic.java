/*
 * Chat topic model whose identity is its id alone.
 */
package ata.squid.core.models.chat;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONObject;

public class Topic extends Model {
	public int id;

	@JsonModel.JsonKey("topic")
	public String text;

	public Topic() {
		id = 0;
		text = "";
	}

	/**
	 * Starts from the constructor's defaults of id 0 and empty text, then fills fields from data;
	 * loadFromJSON may throw ModelException.
	 */
	public static Topic create(JSONObject data) throws ModelException {
		Topic topic = new Topic();
		topic.loadFromJSON(data);
		return topic;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (!(object instanceof Topic)) {
			return false;
		}

		if (this.id == ((Topic)object).id) {
			return true;
		}

		return false;
	}
}
