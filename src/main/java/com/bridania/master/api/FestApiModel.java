/*
 * Maps model names to a model type, a table name and a JSON parser; getModel matches names
 * case-insensitively, so News and NEWS both give NEWS, and any other name gives null.
 */
package com.bridania.master.api;

import com.bridania.master.model.News;
import com.bridania.master.modelcore.Model;

public enum FestApiModel {
	NEWS {
		@Override
		public final Model.ModelType getModelType() {
			return Model.ModelType.NEWS;
		}

		@Override
		public final FestModel deserialize(String json) {
			return new News(json);
		}

		@Override
		public final String getTableName() {
			return "News";
		}
	};

	public abstract Model.ModelType getModelType();

	public abstract FestModel deserialize(String json);

	public abstract String getTableName();
	
	public static FestApiModel getModel(String modelName) {
		switch (modelName.toLowerCase()) {
			case "news":
				return NEWS;
			default:
				return null;
		}
	}
}
