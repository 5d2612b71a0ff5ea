/*
 * Base result type whose code, tips and data are mirrored in a JSON string with the keys "code",
 * "tips" and "data". setInfo writes both forms, setJsonData parses JSON back into the fields, and
 * setTips goes through setInfo; setCode and setData change only the fields.
 */
package com.valvivo.cardSDKLib;

import org.json.JSONException;
import org.json.JSONObject;

public class STRUCRESULT {

	public int code;
	public String data;
	public String jsonData;
	public String tips;

	public void setTips(String tips_) {
		setInfo(code, tips_, data);
	}

	public void setJsonData(String jsonData_) {
		jsonData = jsonData_;
		try {
			JSONObject tempObj = new JSONObject(jsonData);
			// optInt and optString give 0 and an empty string for absent keys; on a parse error
			// jsonData is already replaced but the fields keep their old values.
			code = tempObj.optInt("code");
			tips = tempObj.optString("tips");
			data = tempObj.optString("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setInfo(int code_, String tips_, String data_) {
		code = code_;
		tips = tips_;
		data = data_;

		JSONObject json = new JSONObject();
		try {
			json.put("code", code_);
			json.put("tips", tips_);
			json.put("data", data_);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsonData = json.toString();
	}

	public int getCode() {
		return code;
	}

	public String getData() {
		return data;
	}

	public String getJsonData() {
		return jsonData;
	}

	public String getTips() {
		return tips;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(String data) {
		this.data = data;
	}
}
