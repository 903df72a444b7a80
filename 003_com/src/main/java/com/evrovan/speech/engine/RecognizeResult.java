/*
 * Parses a JSON recognition reply into a status, a message, a count of sentences, and up to five
 * candidate strings with confidences for each sentence. parse handles an array of objects and,
 * failing that, an array of plain strings. It appends to results, so reset must be called to start
 * a fresh parse, and reset leaves resultCounts and confidences as they were.
 */
package com.evrovan.speech.engine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音识别结果解析
 */
public class RecognizeResult {
	private int status;
	private String message;
	private int amount;
	/**
	 * These fixed sizes cap parsing at 30 sentences with 5 candidates each.
	 */
	private int resultCounts[] = new int[30];
	private double confidences[][] = new double[30][5];
	private List<List<String>> results = new ArrayList<List<String>>();
	
	/**
	 * 构造函数
	 */
	public RecognizeResult() {
		reset();
	}	
	
	/**
	 * 重置结构
	 */
	public void reset() {
		status = -65;
		message = "";
		amount = 0;
		results = new ArrayList<List<String>>();
	}	
	
	public int getStatus() {
		return status;
	}
	
	public int getAmount() {
		return amount;
	}
	
	public List<List<String>> getResults() {
		return results;
	}
	
	/**
	 * 从结果字符串解析出结构
	 * @param result 结果字符串
	 * @return 当前对象
	 */
	public RecognizeResult parse(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		
		status = json.getInt("status");
		message = json.getString("message");
		amount = json.getInt("amount");		
		
		StringBuilder sb = new StringBuilder();
		// Results are read only when status is above 1 and amount is positive; otherwise results
		// stays as it was.
		if (status > 1 && amount > 0) {
			JSONArray contentJson = json.getJSONArray("content");
			List<String> result1;
			// amount is clamped to 30 so it never indexes past resultCounts.
			amount = amount > 30 ? 30 : amount;
			// 先按协议v2（对象数组）解析，失败时按协议v1（字符串数组）解析
			try {
				// Probes the first element: if it is not an object, the JSONException sends
				// parsing to the string-array branch.
				contentJson.getJSONObject(0);
				for (int i = 0; i < amount; i++) {
					result1 = new ArrayList<String>();
					resultCounts[i] = contentJson.getJSONObject(i).getInt("num");
					resultCounts[i] = resultCounts[i] > 5 ? 5 : resultCounts[i];
					sb.append("\r\n" + i + " num:" + resultCounts[i]);
					for (int j = 0; j < resultCounts[i]; j++) {
						result1.add(contentJson.getJSONObject(i).getJSONArray("res").getString(j));
						confidences[i][j] = contentJson.getJSONObject(i).getJSONArray("con").getDouble(j);
						sb.append("\r\n" + i + " " + j + " ==== res:" + contentJson.getJSONObject(i).getJSONArray("res").getString(j) + "con:" + confidences[i][j]);
					}
					results.add(result1);
				}
			} catch (JSONException e) {
				// Plain strings form one sentence of at most five candidates, with confidences
				// taken from a top-level confidence array; when that array is missing, confidences
				// stay unchanged.
				result1 = new ArrayList<String>();
				int length = contentJson.length();
				length = length > 5 ? 5 : length;							
				for (int i = 0; i < length; i++) {
					result1.add(contentJson.getString(i));
					sb.append("\r\n" + i + " ==== " + contentJson.getString(i));
				}
				results.add(result1);
				
				// 仅支持每次获取一句话结果
				amount = 1;
				resultCounts[0] = length;
				// 读取置信度
				try {
					JSONArray confidence = json.getJSONArray("confidence");
					length = confidence.length();
					length = length > 5 ? 5 : length;
					for (int i = 0; i < length; i++) {								
						confidences[0][i] = confidence.getDouble(i);
					}
				} catch (JSONException e1) {
					e.printStackTrace();
				}
			}
		}

		return this;
	}
}
